package app.browser;

import android.Manifest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.lanmebex.nexususb.viewer.Launch.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.lanmebex.nexususb.viewer.Launch;
import com.lanmebex.nexususb.viewer.NexusUsbViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Browsing the phone's storage from the start: the categories, a folder's entries with their
 * sizes, a subfolder and back, a file handed to a viewer app, and a folder that can't be read.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseVolumeTest {

    /** Runs the main thread until the condition holds (the lists load on the I/O thread). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Launch.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Launch.idle();
    }

    static boolean shows(Activity activity, String text) {
        return Launch.texts(activity).contains(text);
    }

    /** Taps the row showing the text, as a finger would. */
    static void tap(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        if (view == null) view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " in " + Launch.texts(activity), view);
        while (!view.hasOnClickListeners()) {
            ViewParent parent = view.getParent();
            view = (View) parent;
        }
        view.performClick();
        Launch.idle();
    }

    static boolean longPress(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.isLongClickable()) view = (View) view.getParent();
        boolean handled = view.performLongClick();
        Launch.idle();
        return handled;
    }

    static void write(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    /**
     * The phone's storage with a folder made for the test, opened from the storage list once the
     * categories show the scan's counts (Folders, Pictures, Videos, Music).
     */
    static NexusUsbViewerActivity openFolders(String... counts) {
        // The user gave the app access to all files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        NexusUsbViewerActivity activity = Launch.start().get();
        tap(activity, "Internal shared storage");
        int[] titles = {com.lanmebex.nexususb.viewer.R.string.category_folders,
                com.lanmebex.nexususb.viewer.R.string.category_images,
                com.lanmebex.nexususb.viewer.R.string.category_videos,
                com.lanmebex.nexususb.viewer.R.string.category_music};
        waitFor(() -> {
            // The refresh comes each second while the scan runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            List<String> texts = Launch.texts(activity);
            List<String> shown = new ArrayList<>();
            for (int title : titles) {
                int at = texts.indexOf(activity.getString(title));
                shown.add(at < 0 || at + 1 == texts.size() ? null : texts.get(at + 1));
            }
            return shown.equals(Arrays.asList(counts));
        });
        tap(activity, activity.getString(com.lanmebex.nexususb.viewer.R.string.category_folders));
        waitFor(() -> shows(activity, "report.txt"));
        return activity;
    }

    @Test
    public void browsesAFolderOfTheVolume() throws IOException {
        File storage = Launch.addPrimaryStorage();
        write(new File(storage, "report.txt"), 2048);
        File docs = new File(storage, "Docs");
        docs.mkdir();
        write(new File(docs, "inner.pdf"), 10);
        File gone = new File(storage, "Gone");
        gone.mkdir();
        File media = new File(storage, "Media");
        media.mkdir();
        write(new File(media, "photo.jpg"), 10);
        write(new File(media, "clip.mp4"), 10);
        write(new File(media, "song.mp3"), 10);
        // Folders counts every entry the scan lists: 4 in the root, 1 in Docs, 3 in Media.
        NexusUsbViewerActivity activity = openFolders("8", "1", "1", "1");

        List<String> texts = Launch.texts(activity);
        assertTrue(texts.toString(), texts.contains("Docs"));
        assertTrue(texts.toString(), texts.contains(com.google.android.gms.internal.measurement.d2_2.p(2048)));

        // The grid and the detailed list show the same entries.
        Toolbar toolbar = activity.findViewById(com.lanmebex.nexususb.viewer.R.id.action_bar);
        toolbar.getMenu().performIdentifierAction(com.lanmebex.nexususb.viewer.R.id.presenter_grid, 0);
        Launch.idle();
        assertTrue(shows(activity, "report.txt"));
        toolbar.getMenu().performIdentifierAction(com.lanmebex.nexususb.viewer.R.id.presenter_list, 0);
        Launch.idle();
        assertTrue(shows(activity, "report.txt"));
        assertTrue(shows(activity, com.google.android.gms.internal.measurement.d2_2.p(2048)));

        tap(activity, "Docs");
        waitFor(() -> shows(activity, "inner.pdf"));
        assertTrue(Launch.texts(activity).contains("/Docs"));
        activity.onBackPressed();
        waitFor(() -> shows(activity, "report.txt"));
        // The toolbar's arrow goes up a folder too.
        tap(activity, "Docs");
        waitFor(() -> shows(activity, "inner.pdf"));
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        waitFor(() -> shows(activity, "report.txt"));

        // The phone's MIME table knows text files.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        tap(activity, "report.txt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());

        // A folder that goes away while it is being opened can't be read: the app says so. The
        // I/O thread is held until the folder is gone.
        CountDownLatch hold = new CountDownLatch(1);
        IoExecutor.getInstance().submit(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, (byte) 0);
        tap(activity, "Gone");
        assertTrue(gone.delete());
        hold.countDown();
        waitFor(() -> shows(activity, "List Files Failed. Get Files Failed."));
    }
}
