/*
 * Drives the app end to end against an SD card that is reachable only through
 * ExternalStorageProvider. The test builds files in a temporary folder and registers that folder
 * as a removable volume. It answers the tree picker with the card's Docs folder and checks the
 * listed names, size and date. It then opens a subfolder, goes back, opens a file, restarts the
 * activity to find the saved tree, and releases the tree permission to get the list error. The
 * helpers poll Launch.texts while Launch.idle runs queued work, so each check waits for lists
 * loaded off the main thread.
 */
package app.colors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import com.android.documentsui.DocumentPicker;
import com.android.externalstorage.ExternalStorageProvider;
import com.google.android.gms.internal.measurement.d2_2;
import com.lanmebex.nexususb.viewer.Launch;
import com.lanmebex.nexususb.viewer.NexusUsbViewerActivity;
import com.lanmebex.nexususb.viewer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * From the start: an SD card without direct access is picked as a document tree, browsed, listed
 * again after a restart, and reported once its permission is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class SafTreeFromStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void picksBrowsesAndReopensATree() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No all-files access: the card is reached through the documents provider.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The folder's name is also the UUID given to the volume below, so document ids on this
        // card start with "1234-ABCD:".
        File card = tmp.newFolder("1234-ABCD");
        File docs = new File(card, "Docs");
        assertTrue(new File(docs, "Music").mkdirs());
        File notes = new File(docs, "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            // Writing 3000 zero bytes gives notes.txt a known size, which is checked below against
            // the text d2_2.p(3000) produces.
            out.write(new byte[3000]);
        }
        // A fixed modification time lets the date column be compared with the same instant
        // formatted in SHORT date and SHORT time style.
        assertTrue(notes.setLastModified(1_600_000_000_000L));
        assertTrue(new File(docs, "Music/song.mp3").createNewFile());
        // Registers the temporary folder as a mounted, removable volume described as "SD card",
        // which is the label tapped on the start screen.
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("public:8,1",
                card, card, "SD card", false, true, false, false, false, 0L, UserHandle.of(0), null,
                "1234-ABCD", Environment.MEDIA_MOUNTED));
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        // The provider has to exist under its authority before the tree URI returned by the picker
        // is resolved.
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);

        ActivityController<NexusUsbViewerActivity> first = Launch.start();
        NexusUsbViewerActivity activity = first.get();
        tap(activity, "SD card");
        // The system picker asks the user, who picks a folder of the card (Android 11+ refuses an
        // SD card's root).
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The answer carries the tree URI of the Docs folder; its getData() is reused later to
        // build the expected file URI and to release the permission.
        Intent answer = DocumentPicker.answer(request, "Docs");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        openFolders(activity);
        assertTrue(shows(activity, "Music"));
        assertTrue(shows(activity, d2_2.p(3000)));
        assertTrue(shows(activity, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(1_600_000_000_000L))));
        tap(activity, "Music");
        waitFor(activity, "song.mp3");
        activity.onBackPressed();
        waitFor(activity, "notes.txt");
        tap(activity, "notes.txt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The document id is the volume UUID, a colon and the path inside the volume, so notes.txt
        // in Docs becomes 1234-ABCD:Docs/notes.txt under the picked tree.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(answer.getData(), "1234-ABCD:Docs/notes.txt"), view.getData());

        // After a restart the saved tree is listed again and opens without the picker.
        first.pause().stop().destroy();
        // The first activity is fully destroyed before this launch, so the tree entry tapped next
        // has to come back from what the app saved.
        NexusUsbViewerActivity second = Launch.start().get();
        tap(second, "1234-ABCD:Docs");
        openFolders(second);

        // The user takes the permission back: the tree can't be read, and the app says so.
        context.getContentResolver().releasePersistableUriPermission(answer.getData(), 3);
        // The flags released above are 3, read plus write (1 | 2), so after that, opening Music
        // must fail instead of listing song.mp3.
        tap(second, "Music");
        waitFor(second, "List Files Failed. /Docs");
    }

    private static boolean shows(Activity activity, String text) {
        return Launch.texts(activity).contains(text);
    }

    private static void tap(Activity activity, String text) {
        // Fails with every visible text in the message when no view with that text could be
        // tapped.
        assertTrue(text + " in " + Launch.texts(activity), Launch.tap(activity, text));
    }

    /** Runs the main thread while the lists load on the I/O thread. */
    private static void waitFor(Activity activity, String text) {
        // Polls for at most 10 seconds of wall time, with each Launch.idle letting queued
        // main-thread work run; the last assert then lists the texts on screen if the wanted one
        // never appeared.
        long end = System.currentTimeMillis() + 10_000;
        while (!shows(activity, text) && System.currentTimeMillis() < end) {
            Launch.idle();
        }
        assertTrue(text + " in " + Launch.texts(activity), shows(activity, text));
    }

    private static void openFolders(Activity activity) {
        // The category label is read from resources so the test follows its translation, and
        // notes.txt appearing marks the Docs listing as loaded.
        String folders = activity.getString(R.string.category_folders);
        waitFor(activity, folders);
        tap(activity, folders);
        waitFor(activity, "notes.txt");
    }
}
