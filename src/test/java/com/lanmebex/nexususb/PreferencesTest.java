/*
 * Seeds two stored settings as on, builds the settings activity under the Japanese locale and
 * checks the unlicensed state it shows, then clicks one list row and checks the activity's result.
 * The result code is read before and after the click, so the test proves the result is set only
 * once a key changes.
 */
package com.lanmebex.nexususb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The legacy settings screen, started for its result: without a licence (none can be had) its
 * licensed keys are greyed out and the server stays local; the keys the user changes come back
 * in the result.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * Fourteen keys, each expected on the screen: findPreference gives null for a missing key, and
     * the loop then fails with a NullPointerException rather than an assertion.
     */
    private static final String[] LICENSED_KEYS = {"slideShowDelay", "exposeServer", "enableWrite",
            "downloadManager2", "defaultLocations", "defaultAndroidLocations", "mediaMetadata",
            "slideShowLoop", "slideShowRandom", "videoLargeThumbs", "launchAutomaticallyMulti",
            "enableWebdav", "extractRawJpeg", "photoHighQuality"};

    @Test
    @Config(qualifiers = "ja")
    public void unlicensedScreenGreysOutItsKeysAndReportsChanges() {
        // commit() writes synchronously, so both stored true values are in place before the
        // activity reads them; the true enableWrite makes the unchecked box below a sign that the
        // screen overrode the stored value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("exposeServer", true).putBoolean("enableWrite", true).commit();
        Preferences screen = Robolectric.buildActivity(Preferences.class, new Intent()).setup().get();

        for (String key : LICENSED_KEYS) {
            assertFalse(key, screen.findPreference(key).isEnabled());
        }
        assertTrue(screen.findPreference("usbDriver").isEnabled());
        assertFalse("no terms, no writing", ((CheckBoxPreference) screen.findPreference("enableWrite")).isChecked());
        // exposeServer was stored as true, yet both addresses name localhost on port 8321.
        assertEquals(screen.getString(R.string.prefEnableWebdavSummary, "dav://localhost:8321/webdav",
                "http://localhost:8321/webdav"), screen.findPreference("enableWebdav").getSummary());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        // Japanese readers get the ID3 choice; ticking it is reported to the caller.
        ListView list = screen.getListView();
        ListAdapter items = list.getAdapter();
        Preference id3 = screen.findPreference("forceId3Ja");
        // Clicking the row, found by identity in the adapter, runs the screen's own click
        // handling; if the preference were not in the list, nothing is clicked and the next
        // assertion fails.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == id3) list.performItemClick(null, i, items.getItemId(i));
        }
        assertTrue(((CheckBoxPreference) id3).isChecked());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("forceId3Ja", false));
    }
}
