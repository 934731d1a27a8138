package app.browser;

import static app.browser.BrowseVolumeTest.shows;
import static app.browser.BrowseVolumeTest.tap;
import static app.browser.BrowseVolumeTest.waitFor;
import static app.media2.TestFiles.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.internal.measurement.d2_2;
import com.lanmebex.nexususb.viewer.Launch;
import com.lanmebex.nexususb.viewer.NexusUsbViewerActivity;
import com.lanmebex.nexususb.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.media2.AudioVideoReadersTest;
import app.ui.BitmapPainter;

/**
 * The media categories' rows from the start: a photo's date taken and rating (EXIF in a JPEG,
 * XMP in a CR2), a song's title, artist, duration and cover, a video's duration.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaRowsTest {

    private static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** The row's texts, one after another, are on the screen. */
    private static boolean showsRow(NexusUsbViewerActivity activity, String... texts) {
        return Collections.indexOfSubList(Launch.texts(activity), List.of(texts)) >= 0;
    }

    private static void present(NexusUsbViewerActivity activity, int presenter) {
        ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(presenter, 0);
        Launch.idle();
    }

    @Test
    public void rowsShowWhatTheFilesHold() throws Exception {
        File storage = Launch.addPrimaryStorage();
        // EXIF DateTimeOriginal and Rating 4; the CR2's rating 5 is in its XMP packet.
        File jpg = write(new File(storage, "DCIM/a.jpg"), withExif(jpeg(64, 48), tiff(false, 42, camera(64, 48, null))));
        File cr2 = write(new File(storage, "DCIM/b.cr2"), tiff(true, 42, camera(48, 32, null).data(0x111, 0x117, jpeg(48, 32))
                .b(0x2BC, ascii(xmp(5))).next(new Ifd().data(0x201, 0x202, jpeg(16, 12)))));
        write(new File(storage, "Music/a.mp3"), mp3(jpeg(24, 24)));
        write(new File(storage, "Movies/clip.mp4"), AudioVideoReadersTest.mp4(-1));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        NexusUsbViewerActivity activity = Launch.start().get();
        tap(activity, "Internal shared storage");
        waitFor(() -> shows(activity, activity.getString(R.string.category_images)));

        // The grid shows the date taken, the list the name, size, rating and date.
        tap(activity, activity.getString(R.string.category_images));
        Date taken = new Date(takenAt());
        String dateTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(taken);
        waitFor(() -> Collections.frequency(Launch.texts(activity), dateTime) == 2);
        present(activity, R.id.presenter_list);
        String date = DateFormat.getDateInstance(DateFormat.SHORT).format(taken);
        assertTrue(Launch.texts(activity).toString(), showsRow(activity, "a.jpg", d2_2.p(jpg.length()), "4", date)
                && showsRow(activity, "b.cr2", d2_2.p(cr2.length()), "5", date));
        activity.onBackPressed();
        Launch.idle();

        // A song's row: title, artist, duration, and its cover as the picture.
        tap(activity, activity.getString(R.string.category_music));
        present(activity, R.id.presenter_list);
        waitFor(() -> showsRow(activity, "Title", "Artist", "00:26"));
        SplitBrowseFragment list = (SplitBrowseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        BitmapViewHolder row = (BitmapViewHolder) list.recyclerView.getChildViewHolder(list.recyclerView.getChildAt(0));
        waitFor(() -> row.imageView.renderer instanceof BitmapPainter && ((BitmapPainter) row.imageView.renderer).bitmap.getWidth() == 24);
        activity.onBackPressed();
        Launch.idle();

        // A video's cell shows its duration.
        tap(activity, activity.getString(R.string.category_videos));
        waitFor(() -> shows(activity, "00:05"));
    }
}
