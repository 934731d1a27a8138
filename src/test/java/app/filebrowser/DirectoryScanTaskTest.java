/*
 * Feeds folders of a mounted local StorageVolume2 to DirectoryScanTask through a FileInfoLoader,
 * and records in Received the order of calls the loader makes on its ResultSink. The first test
 * checks each entry's type code, the call sequence and loader.items, then a missing folder and a
 * scan cancelled before it runs. The second checks that a folder with a media file delivers finish
 * only later, from another thread.
 */
package app.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.browser.NavItem;
import app.colors.StorageVolume2;
import app.media2.TypedEntry;
import app.mount.MountPoint;
import app.storage.LocalFile;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The folder loader: a folder's entries with their type codes, then the end of the listing; a
 * folder that can't be read reports an error instead; a cancelled scan delivers nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryScanTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records what the list state hands on. */
    static final class Received implements ResultSink {
        /**
         * Every method is synchronized so calls from the metadata thread don't interleave with the
         * test's reads, and finish() calls notifyAll to wake a test waiting on this object.
         */
        final List items = new ArrayList();
        final StringBuilder calls = new StringBuilder();

        public synchronized void setItems(List list) { calls.append("set "); items.clear(); items.addAll(list); }
        public synchronized void addItems(ArrayList list) { calls.append("add "); items.addAll(list); }
        public synchronized void finish() { calls.append("finish "); notifyAll(); }
        public synchronized void remove(Object item) { calls.append("remove "); }
        public synchronized void publish(NavItem item) { calls.append("publish "); }
        public synchronized void replace(Object old, int position, Object item) { calls.append("replace "); }
        public synchronized void error(String message, Throwable t) { calls.append("error "); }
    }

    @Test
    public void listsAFolderAndReportsWhatCantBeRead() throws Exception {
        File root = tmp.newFolder("volume");
        new File(root, "sub").mkdir();
        try (FileOutputStream out = new FileOutputStream(new File(root, "notes.txt"))) {
            out.write(new byte[12]);
        }
        // This entry is expected to get type code 0, while notes.txt gets 8 and the folder sub
        // gets 16.
        new File(root, "song.MP3x").createNewFile();
        StorageVolume2 volume = new StorageVolume2(new MountPoint(root.getPath(), root.getPath(), "*LOCAL*"));
        volume.mount();
        FileInfoLoader loader = new FileInfoLoader((NexusViewerApplication) RuntimeEnvironment.getApplication(), volume);
        Received received = new Received();
        loader.setListener(received);

        // Calls made when the listener was attached are dropped, so only clear() and the scan are
        // recorded.
        received.calls.setLength(0);
        loader.clear();
        new DirectoryScanTask(loader, volume.getRootDirectory()).run();
        TreeMap<String, Byte> types = new TreeMap<>();
        for (Object item : received.items) {
            types.put(((TypedEntry) item).file.getName(), ((TypedEntry) item).type);
        }
        assertEquals("{notes.txt=8, song.MP3x=0, sub=16}", types.toString());
        // Two whole-list set calls and then finish are expected, with no add calls, and the loader
        // keeps all three entries.
        assertEquals("set set finish ", received.calls.toString());
        assertEquals(3, loader.items.size());

        received.calls.setLength(0);
        // A LocalFile for a folder that doesn't exist makes the scan report only error, with no
        // set or finish.
        new DirectoryScanTask(loader, new LocalFile(new File(root, "gone"))).run();
        assertEquals("error ", received.calls.toString());

        received.calls.setLength(0);
        DirectoryScanTask cancelled = new DirectoryScanTask(loader, volume.getRootDirectory());
        // cancel() returns true for a task that hasn't started, and run() afterwards must make no
        // call on the sink at all.
        assertTrue(cancelled.cancel());
        cancelled.run();
        assertEquals("", received.calls.toString());
    }

    @Test
    public void mediaFilesEndTheListingOnceTheirMetadataIsRead() throws Exception {
        File root = tmp.newFolder("photos");
        new File(root, "a.jpg").createNewFile();
        new File(root, "b.txt").createNewFile();
        StorageVolume2 volume = new StorageVolume2(new MountPoint(root.getPath(), root.getPath(), "*LOCAL*"));
        volume.mount();
        FileInfoLoader loader = new FileInfoLoader((NexusViewerApplication) RuntimeEnvironment.getApplication(), volume);
        Received received = new Received();
        loader.setListener(received);
        received.calls.setLength(0);
        loader.clear();
        // Holding the monitor of received means the synchronized finish() from the other thread
        // can't run until wait() releases it, so the assertion sees only the two set calls; wait
        // returns on notifyAll from finish or after 10 seconds.
        synchronized (received) {
            new DirectoryScanTask(loader, volume.getRootDirectory()).run();
            assertEquals("set set ", received.calls.toString());
            received.wait(10_000);
        }
        // If the wait timed out, this fails and prints the calls recorded so far.
        assertTrue(received.calls.toString(), received.calls.toString().endsWith("finish "));
        assertEquals(2, loader.items.size());
    }
}
