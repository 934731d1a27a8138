/*
 * Builds StorageVolume2 over MountPoint directories and checks what the app relies on when opening
 * the phone's storage. A mounted local volume must list a folder through LocalFile with names,
 * sizes, timestamps and a readable channel. Mounting a path that doesn't exist must throw an
 * IOException naming it. closeAll must notify a listener once however often it is added or called,
 * and the volume id comes from a FAT-style path.
 */
package app.colors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.bits.CloseListener;
import app.bits.FileSystem;
import app.mount.MountPoint;
import app.storage.FileIdResolver;
import app.storage.FileSystemType;
import app.storage.LocalFile;
import app.storage.VirtualFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The phone's own storage as the app opens it: a StorageVolume2 over a mount point, browsed
 * through LocalFile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StorageVolume2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsAFoldersEntriesWithNamesSizesAndDates() throws Exception {
        File dir = tmp.newFolder("emulated");
        File photo = new File(dir, "a.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[1234]);
            // The file holds 1234 zero bytes and then the 4 ASCII bytes of "tail", so its size is
            // 1238 and the tail starts at offset 1234.
            out.write("tail".getBytes());
        }
        assertTrue(photo.setLastModified(1_600_000_000_000L));
        assertTrue(new File(dir, "DCIM").mkdir());
        // As NexusViewerApplication sets it up.
        LocalFile.idReader = new FileIdResolver(5);

        StorageVolume2 volume = new StorageVolume2(new MountPoint(dir.getPath(), dir.getPath(), "*LOCAL*"));
        volume.mount();
        assertEquals(FileSystemType.LOCAL, volume.getType());
        VirtualFile[] children = volume.getRootDirectory().listChildren();

        // Entries are keyed by name so the checks don't depend on the order listChildren returns
        // them in.
        HashMap<String, VirtualFile> byName = new HashMap<>();
        for (VirtualFile child : children) {
            byName.put(child.getName(), child);
        }
        assertEquals(2, byName.size());
        VirtualFile file = byName.get("a.jpg");
        assertFalse(file.isDirectory());
        assertEquals(1238, file.getSize());
        assertEquals(1_600_000_000_000L, file.getTimestamp());
        assertTrue(byName.get("DCIM").isDirectory());

        try (FileChannel channel = file.openChannel()) {
            ByteBuffer tail = ByteBuffer.allocate(4);
            // A positional read at offset 1234 must return exactly the last four bytes written.
            channel.read(tail, 1234);
            assertEquals("tail", new String(tail.array()));
        }
    }

    @Test
    public void aVolumeThatCannotBeListedIsNotMounted() {
        File missing = new File(tmp.getRoot(), "unmounted");
        // The directory is never created, so mount() has nothing to list.
        StorageVolume2 volume = new StorageVolume2(new MountPoint(missing.getPath(), missing.getPath(), "fuse"));
        try {
            volume.mount();
            fail("mounted a missing directory");
        } catch (IOException expected) {
            // The message must include the missing path so the failure can be traced to its mount
            // point.
            assertTrue(expected.getMessage().contains(missing.getPath()));
        }
    }

    @Test
    public void closingTellsEachListenerOnce() {
        // The last path segment 1A2B-3C4D is what getVolumeId reads; its hex digits joined give
        // 0x1A2B3C4D, checked at the end.
        StorageVolume2 volume = new StorageVolume2(new MountPoint("/storage/1A2B-3C4D", "/storage/1A2B-3C4D", "fuse"));
        List<FileSystem> closed = new ArrayList<>();
        CloseListener listener = closed::add;
        volume.addListener(listener);
        // The same listener is added twice and closeAll runs twice, yet exactly one notification
        // is expected, and it carries the volume itself.
        volume.addListener(listener);
        volume.closeAll();
        volume.closeAll();
        assertEquals(1, closed.size());
        assertEquals(volume, closed.get(0));
        // The serial comes from the FAT volume id in the path.
        assertEquals(0x1A2B3C4DL, volume.getVolumeId());
    }
}
