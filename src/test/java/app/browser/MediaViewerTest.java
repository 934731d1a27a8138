package app.browser;

import static app.browser.BrowseVolumeTest.shows;
import static app.browser.BrowseVolumeTest.tap;
import static app.browser.BrowseVolumeTest.waitFor;
import static app.media2.TestFiles.Ifd;
import static app.media2.TestFiles.ascii;
import static app.media2.TestFiles.be;
import static app.media2.TestFiles.box;
import static app.media2.TestFiles.camera;
import static app.media2.TestFiles.cat;
import static app.media2.TestFiles.hex;
import static app.media2.TestFiles.jpeg;
import static app.media2.TestFiles.tiff;
import static app.media2.TestFiles.withExif;
import static app.media2.TestFiles.zeros;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmebex.nexususb.viewer.Launch;
import com.lanmebex.nexususb.viewer.NexusUsbViewerActivity;
import com.lanmebex.nexususb.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import app.media2.MediaEntry;
import app.ui.BitmapPainter;
import app.ui.DrawablePainter;
import app.ui.ImagePainter;

/**
 * The media categories and the viewer, from the start on a phone with pictures (JPEG, PNG,
 * animated GIF, a RAW file, a broken JPEG), a song and a video: each category lists its files
 * with thumbnails; a picture opens at its EXIF orientation, swipes to the next, turns, shows a
 * RAW file's preview and the placeholder for the broken one; the slideshow goes on by itself. A
 * picture tapped in a folder opens at once, paging through that folder's pictures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaViewerTest {

    private static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF00FF00);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Two 1x1 frames that loop (NETSCAPE2.0), with a comment that makes it over 1 KiB. */
    private static byte[] animatedGif() {
        byte[] frame = hex("21F90400 0A000000 2C000000 00010001 00000202 440100".replace(" ", ""));
        byte[] comment = cat(hex("21FE"), be(250, 1), zeros(250), be(250, 1), zeros(250),
                be(250, 1), zeros(250), be(250, 1), zeros(250), be(250, 1), zeros(250), zeros(1));
        return cat(ascii("GIF89a"), hex("01000100800000000000FFFFFF"),
                hex("21FF0B"), ascii("NETSCAPE2.0"), hex("03010000 00".replace(" ", "")),
                comment, frame, frame, hex("3B"));
    }

    private static Fragment top(NexusUsbViewerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static Set<String> names(SortedItemList list) {
        Set<String> names = new TreeSet<>();
        for (Object item : list.items) names.add(((MediaEntry) item).file.getName());
        return names;
    }

    /** The holder of the viewer's current page. */
    private static ThumbnailViewHolder holder(MediaPagerFragment viewer) {
        RecyclerView pages = (RecyclerView) viewer.viewPager.getChildAt(0);
        return (ThumbnailViewHolder) pages.findViewHolderForAdapterPosition(viewer.viewPager.getCurrentItem());
    }

    /** What the viewer's current page draws. */
    private static ImagePainter page(MediaPagerFragment viewer) {
        ThumbnailViewHolder holder = holder(viewer);
        return holder == null ? null : holder.imageView.renderer;
    }

    /** Pages to the picture and waits until its decode has ended. */
    private static ImagePainter showPage(NexusUsbViewerActivity activity, String name) {
        MediaPagerFragment viewer = (MediaPagerFragment) top(activity);
        for (int i = 0; i < viewer.pagerAdapter.getItemCount(); i++) {
            if (name.equals(((MediaEntry) viewer.pagerAdapter.getItem(i)).file.getName())) {
                viewer.viewPager.setCurrentItem(i, false);
            }
        }
        waitFor(() -> name.equals(String.valueOf(activity.getSupportActionBar().getTitle()))
                && holder(viewer) != null && holder(viewer).loadTask != null
                && holder(viewer).loadTask.state == 4);
        return page(viewer);
    }

    @Test
    public void picturesOpenInTheViewer() throws Exception {
        File storage = Launch.addPrimaryStorage();
        // Turned 90° by its EXIF orientation (6).
        write(new File(storage, "DCIM/a.jpg"), withExif(jpeg(40, 20), tiff(false, 42, new Ifd().s(0x112, 6))));
        byte[] preview = jpeg(48, 32);
        write(new File(storage, "DCIM/b.arw"), tiff(true, 42, camera(48, 32, null).data(0x201, 0x202, preview)
                .next(new Ifd().data(0x201, 0x202, jpeg(16, 12)))));
        byte[] broken = jpeg(40, 20);
        java.util.Arrays.fill(broken, 20, broken.length, (byte) 0x55);
        write(new File(storage, "DCIM/c.jpg"), broken);
        write(new File(storage, "DCIM/d.png"), png());
        write(new File(storage, "DCIM/e.gif"), animatedGif());
        write(new File(storage, "Music/song.mp3"), cat(ascii("ID3"), be(0x0300, 2), zeros(5), zeros(600)));
        write(new File(storage, "Movies/clip.mp4"), cat(box("ftyp", ascii("isom"), zeros(4)), zeros(600)));
        // The user gave the app access to all files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        NexusUsbViewerActivity activity = Launch.start().get();
        tap(activity, "Internal shared storage");
        String pictures = activity.getString(R.string.category_images);
        waitFor(() -> shows(activity, pictures));

        // Music and Videos list only their file.
        for (String[] category : new String[][] {{activity.getString(R.string.category_music), "song.mp3"},
                {activity.getString(R.string.category_videos), "clip.mp4"}}) {
            tap(activity, category[0]);
            SplitBrowseFragment list = (SplitBrowseFragment) top(activity);
            waitFor(() -> !list.adapter.items.isEmpty());
            assertEquals(Set.of(category[1]), names(list.adapter));
            activity.onBackPressed();
            Launch.idle();
        }

        tap(activity, pictures);
        SplitBrowseFragment grid = (SplitBrowseFragment) top(activity);
        waitFor(() -> names(grid.adapter).size() == 5);
        assertEquals(Set.of("a.jpg", "b.arw", "c.jpg", "d.png", "e.gif"), names(grid.adapter));
        // Every picture but the broken one gets its thumbnail.
        waitFor(() -> {
            int thumbnails = 0;
            for (int i = 0; i < grid.recyclerView.getChildCount(); i++) {
                BitmapViewHolder cell = (BitmapViewHolder) grid.recyclerView.getChildViewHolder(grid.recyclerView.getChildAt(i));
                if (cell.imageView.renderer instanceof BitmapPainter) thumbnails++;
            }
            return thumbnails == 4;
        });

        // A tap opens the picture in the viewer, turned as its EXIF orientation says.
        int a = grid.adapter.indexOf(grid.adapter.items.stream()
                .filter(item -> ((MediaEntry) item).file.getName().equals("a.jpg")).findFirst().get());
        grid.recyclerView.scrollToPosition(a);
        Launch.idle();
        grid.recyclerView.findViewHolderForAdapterPosition(a).itemView.performClick();
        Launch.idle();
        MediaPagerFragment viewer = (MediaPagerFragment) top(activity);
        assertEquals(90f, showPage(activity, "a.jpg").getRotation(), 0);

        // Rotate turns it a further 90°.
        shadowOf(activity).clickMenuItem(R.id.rotate_right);
        waitFor(() -> page(viewer) instanceof BitmapPainter && page(viewer).getRotation() == 180f);

        // Swiping shows the next picture; the RAW file shows its preview, the broken JPEG the
        // placeholder.
        int next = viewer.viewPager.getCurrentItem() + 1 < viewer.pagerAdapter.getItemCount()
                ? viewer.viewPager.getCurrentItem() + 1 : 0;
        viewer.viewPager.setCurrentItem(next);
        String nextName = ((MediaEntry) viewer.pagerAdapter.getItem(next)).file.getName();
        waitFor(() -> nextName.equals(String.valueOf(activity.getSupportActionBar().getTitle())));
        assertEquals(48, ((BitmapPainter) showPage(activity, "b.arw")).bitmap.getWidth());
        assertTrue(showPage(activity, "c.jpg") instanceof DrawablePainter);

        // The slideshow from the grid turns the pages by itself.
        activity.onBackPressed();
        Launch.idle();
        shadowOf(activity).clickMenuItem(R.id.action_slideshow);
        Launch.idle();
        MediaPagerFragment show = (MediaPagerFragment) top(activity);
        assertTrue(show.slideShow);
        waitFor(() -> show.pagerAdapter.getItemCount() == 5);
        int first = show.viewPager.getCurrentItem();
        ShadowLooper.idleMainLooper(MediaPagerFragment.SLIDE_DELAY_MS + 500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Launch.idle();
        assertEquals(first + 1, show.viewPager.getCurrentItem());
    }

    @Test
    public void aPictureTappedInAFolderOpensFirstTime() throws Exception {
        File storage = Launch.addPrimaryStorage();
        BrowseVolumeTest.write(new File(storage, "report.txt"), 10);
        write(new File(storage, "Pictures/bars.png"), png());
        // The volume's first picture by date.
        write(new File(storage, "Pictures/harbour.jpg"), withExif(jpeg(40, 20), tiff(false, 42, new Ifd().a(0x132, "2021:06:01 12:00:00"))));
        write(new File(storage, "Pictures/quay.png"), png());
        write(new File(storage, "Pictures/notes.txt"), ascii("notes"));
        NexusUsbViewerActivity activity = BrowseVolumeTest.openFolders("6", "3", "0", "0");
        tap(activity, "Pictures");
        waitFor(() -> shows(activity, "quay.png"));

        // The viewer opens on the tapped picture and pages through the folder's pictures.
        tap(activity, "quay.png");
        MediaPagerFragment viewer = (MediaPagerFragment) top(activity);
        waitFor(() -> viewer.pagerAdapter.getItemCount() == 3);
        assertEquals("quay.png", String.valueOf(activity.getSupportActionBar().getTitle()));

        // Back in the folder, it lists all of its files again.
        activity.onBackPressed();
        waitFor(() -> shows(activity, "notes.txt"));
        assertTrue(Launch.texts(activity).containsAll(Set.of("bars.png", "harbour.jpg", "quay.png", "notes.txt")));
    }
}
