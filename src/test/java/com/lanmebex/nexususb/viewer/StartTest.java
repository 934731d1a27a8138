/*
 * Launches the viewer twice in one test. The first launch must show the storage fragment, the
 * primary volume and the nag fragment. After that activity is fully torn down, a second launch
 * must show neither the nag fragment nor its message, and its action bar must carry the app name.
 */
package com.lanmebex.nexususb.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import app.browser.StorageFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchShowsStorageListAndTheWeeklyNag() {
        ActivityController<NexusUsbViewerActivity> first = Launch.start();
        NexusUsbViewerActivity activity = first.get();
        Fragment storage = activity.getSupportFragmentManager().findFragmentByTag("storage");
        assertTrue(storage instanceof StorageFragment);
        List<String> texts = Launch.texts(activity);
        // The text is the description Launch.addPrimaryStorage gives the primary volume it adds.
        assertTrue(texts.toString(), texts.contains("Internal shared storage"));
        assertNotNull("nag on the first launch", activity.getSupportFragmentManager().findFragmentByTag("nag"));

        first.pause().stop().destroy();
        // This start adds no second primary volume, since addPrimaryStorage returns early when one
        // is already there.
        NexusUsbViewerActivity second = Launch.start().get();
        assertNull("no nag again within the week", second.getSupportFragmentManager().findFragmentByTag("nag"));
        assertFalse(Launch.texts(second).contains(second.getString(R.string.nag_message)));
        assertEquals(second.getString(R.string.app_name), second.getSupportActionBar().getTitle());
    }
}
