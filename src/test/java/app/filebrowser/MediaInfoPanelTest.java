/*
 * Builds a JPEG with EXIF data and an MP4 from the TestFiles and AudioVideoReadersTest helpers,
 * runs InfoBuilder on each over a ViewerPanel and checks the rows it publishes. The helper keeps,
 * in order, only the titles of NavItems with id 1. Row 2 is read as the camera or stream text and
 * row 3 as the location.
 */
package app.filebrowser;

import static app.media2.TestFiles.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.browser.NavItem;
import app.media2.AudioVideoReadersTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The info panel of a photo and of a video, filled by InfoBuilder from what the readers read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaInfoPanelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The text rows InfoBuilder publishes for a listed file (mode 3: a media file). */
    private List<String> panel(String name, byte[] bytes) throws Exception {
        ViewerPanel panel = new ViewerPanel(app);
        new InfoBuilder(panel, load(app, file(folder.getRoot(), name, bytes)), 3).run();
        List<String> rows = new ArrayList<>();
        for (Object item : panel.items) {
            // Only rows with id 1 are kept, so indexes 2 and 3 below count among those rows alone.
            if (((NavItem) item).id == 1) {
                rows.add(((NavItem) item).title);
            }
        }
        return rows;
    }

    @Test
    public void photoAndVideoValuesReachThePanel() throws Exception {
        List<String> photo = panel("a.jpg", withExif(jpeg(64, 48), tiff(false, 42, camera(64, 48, null))));
        String camera = photo.get(2);
        for (String value : new String[]{"Canon", "EOS 5D", "(64x48)", "1/250", ": 6", "f/2.8", ": 400", "300 "}) {
            assertTrue(value + " in " + camera, camera.contains(value));
        }
        // The camera row is one string of 10 newline-separated lines holding the values checked
        // above.
        assertEquals(10, camera.split("\n").length);
        assertTrue(photo.get(3), photo.get(3).startsWith("40.446"));

        List<String> video = panel("b.mp4", AudioVideoReadersTest.mp4(-1));
        // The first line starts with 0.3 and ends with (640x480), the second contains a 5, and the
        // video and audio MIME types follow one per line.
        assertTrue(video.get(2), video.get(2).matches("0\\.3 .* \\(640x480\\)\n.*5.*\nvideo/avc\naudio/mp4a-latm"));
        assertEquals("40.7128, -74.006", video.get(3));
    }
}
