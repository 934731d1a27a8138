/*
 * Builds FAT16 and FAT32 images with truncate, mkfs.vfat and mtools, mounts them through
 * UsbImages.open as a USB drive would be mounted, and compares what the app sees with what the
 * tools report. check, which ExFatVolumeTest also uses, first opens the image with the write
 * switches on, reads the sample tree and writes a file. It then closes the file system, runs fsck
 * in check-only mode and reads the new file back with the outside tool. Finally it reopens with
 * the switches off and expects a write to fail. The remaining tests cover a FAT16 file beyond
 * cluster 32767, cached folder listings and a damaged boot sector.
 */
package archive;

import static archive.UsbImages.names;
import static archive.UsbImages.open;
import static archive.UsbImages.random;
import static archive.UsbImages.read;
import static archive.UsbImages.sh;
import static archive.UsbImages.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.bits.FileNode;
import app.device.ShadowMassStorageConnection;
import app.device.ShadowUsbPermission;
import app.io.AbstractSectorFileSystem;
import app.storage.FileSystemType;
import app.storage.VirtualFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * FAT16 and FAT32 drives made by mkfs.vfat and filled by mtools, mounted as the app mounts a USB
 * drive: label, free space, names, sizes, dates and contents; a file written with the write
 * switches on is sound for fsck.vfat and reads back; with them off the volume refuses writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMassStorageConnection.class, ShadowUsbPermission.class})
public class FatVolumeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fat16() throws Exception {
        fat("16", "32M", FileSystemType.FAT16);
    }

    @Test
    public void fat32() throws Exception {
        fat("32", "64M", FileSystemType.FAT32);
    }

    // bits goes to mkfs.vfat -F. In the mcopy call, -s copies dir1 recursively and -m keeps the
    // files' modification times, which check compares with the timestamps the app reads.
    private void fat(String bits, String size, FileSystemType type) throws Exception {
        File src = sampleTree(tmp);
        String image = tmp.getRoot() + "/fat.img";
        sh("truncate", "-s", size, image);
        sh("mkfs.vfat", "-F", bits, "-n", "VOLLABEL", image);
        sh("mcopy", "-s", "-m", "-i", image, src + "/dir1", src + "/short.txt", "::/");
        // The expected free space comes from the number before "bytes free" in mdir's output; the
        // regex keeps its digits and spaces, and the spaces are then dropped before parsing.
        check(new File(image), type, "fsck.vfat", () -> Long.parseLong(sh("mdir", "-i", image, "::/")
                .replaceAll("(?s).*\\n\\s*([0-9 ]+) bytes free.*", "$1").replace(" ", "")), path -> {
            File copy = new File(tmp.getRoot(), "copy");
            // -o lets mcopy overwrite the copy file if it is already there.
            sh("mcopy", "-o", "-i", image, "::/" + path, copy.getPath());
            return Files.readAllBytes(copy.toPath());
        });
    }

    /** A FAT16 file that runs past cluster 32767 reads whole: the table's entries are unsigned. */
    @Test
    public void fat16FilePastCluster32767() throws Exception {
        String image = tmp.getRoot() + "/fat.img";
        File big = new File(tmp.getRoot(), "big.bin");
        // 20,000,000 bytes at one 512-byte sector per cluster (-s 1) need 39,063 clusters, so the
        // file runs past cluster 32767, where a 16-bit entry read as signed would turn negative.
        Files.write(big.toPath(), random(20_000_000, 4));
        sh("truncate", "-s", "32M", image);
        sh("mkfs.vfat", "-F", "16", "-s", "1", image);
        sh("mcopy", "-i", image, big.getPath(), "::/");
        VirtualFile file = open(new File(image), false).getRootDirectory().resolveChild("big.bin");
        // random with the same seed rebuilds the expected bytes, so nothing has to be kept in
        // memory between the write and the check.
        assertArrayEquals(random(20_000_000, 4), read(file));
    }

    /** Each of many listed folders is listed again from the node cache, not read anew. */
    @Test
    public void foldersListedAgainComeFromTheCache() throws Exception {
        String image = tmp.getRoot() + "/fat.img";
        sh("truncate", "-s", "32M", image);
        sh("mkfs.vfat", "-F", "16", image);
        List<String> mmd = new ArrayList<>(Arrays.asList("mmd", "-i", image));
        // Forty top-level folders, each with an inner folder, are made by a single mmd call.
        for (int i = 0; i < 40; i++) {
            mmd.add("::/folder" + i);
            mmd.add("::/folder" + i + "/inner");
        }
        sh(mmd.toArray(new String[0]));
        AbstractSectorFileSystem fs = open(new File(image), false);
        FileNode[] folders = ((FileNode) fs.getRootDirectory()).listChildren();
        assertEquals(40, folders.length);
        FileNode[][] first = new FileNode[40][];
        for (int i = 0; i < 40; i++) {
            first[i] = folders[i].listChildren();
        }
        for (int i = 0; i < 40; i++) {
            // assertSame requires the second listing to be the very array returned the first time,
            // so it was served from the cache; the folder's name labels any failure.
            assertSame(folders[i].getName(), first[i], folders[i].listChildren());
        }
        fs.closeAll();
    }

    /** Nested folders, long names, a file of several clusters and dates, for a volume of any kind. */
    static File sampleTree(TemporaryFolder tmp) throws IOException {
        File src = tmp.newFolder("src");
        File sub = new File(src, "dir1/sub2");
        sub.mkdirs();
        Files.write(new File(sub, "A rather long file name.bin").toPath(), random(20000, 1));
        // Both timestamps set in sampleTree are even whole seconds, which FAT's 2-second
        // modification time stores exactly, so check can compare them for equality.
        new File(sub, "A rather long file name.bin").setLastModified(1700000000000L);
        Files.write(new File(src, "dir1/Mixed.Case.Name.dat").toPath(), random(5000, 2));
        Files.write(new File(src, "short.txt").toPath(), "hello\n".getBytes());
        new File(src, "short.txt").setLastModified(1614834368000L);
        return src;
    }

    /** A file of the image, as the system's tools read it. */
    interface Outside {
        byte[] read(String path) throws Exception;
    }

    /** Reads the sample tree through the app, writes a file, and reads it back read-only. */
    static void check(File image, FileSystemType type, String fsck, Callable<Long> free, Outside outside)
            throws Exception {
        // The first mount has the write switches on, so the write further down is allowed.
        AbstractSectorFileSystem fs = open(image, true);
        assertEquals(type, fs.getType());
        VirtualFile root = fs.getRootDirectory();
        assertEquals(Arrays.asList("dir1", "short.txt"), names(root));
        assertEquals("VOLLABEL", fs.getLabel()); // from the root's label entry
        // Free space must match the outside tool's count before anything is written.
        assertEquals((long) free.call(), root.getFreeSpace());
        VirtualFile dir1 = root.resolveChild("dir1");
        assertTrue(dir1.isDirectory());
        assertEquals(Arrays.asList("Mixed.Case.Name.dat", "sub2"), names(dir1));
        VirtualFile file = dir1.resolveChild("sub2").resolveChild("A rather long file name.bin");
        assertEquals(20000, file.getSize());
        assertEquals(1700000000000L, file.getTimestamp());
        assertArrayEquals(random(20000, 1), read(file));
        VirtualFile shortNode = root.resolveChild("short.txt");
        assertEquals(1614834368000L, shortNode.getTimestamp());
        assertEquals("hello\n", new String(read(shortNode)));

        byte[] written = random(70000, 3);
        // FAT keeps modification times in 2-second steps, so the lower bound is the current time
        // rounded down to 2 seconds: for example, 1,000,003,999 ms gives 1,000,002,000.
        long before = System.currentTimeMillis() / 2000 * 2000;
        write(dir1.resolveChild("Written by the app.bin"), written);
        // closeAll must return null here, and the file system is closed before fsck and the
        // outside tool read the image.
        assertTrue(fs.closeAll() == null);
        // -n makes fsck check without changing the image, and sh fails the test on any nonzero
        // exit.
        sh(fsck, "-n", image.getPath());
        assertArrayEquals(written, outside.read("dir1/Written by the app.bin"));

        fs = open(image, false);
        root = fs.getRootDirectory();
        // After the write, the app's free space must again equal the tool's fresh count, so the
        // app's cluster allocation agrees with the tool.
        assertEquals((long) free.call(), root.getFreeSpace());
        dir1 = root.resolveChild("dir1");
        // names sorts the listing, so the new file appears between the two entries that were
        // already there.
        assertEquals(Arrays.asList("Mixed.Case.Name.dat", "Written by the app.bin", "sub2"), names(dir1));
        VirtualFile back = dir1.resolveChild("Written by the app.bin");
        assertArrayEquals(written, read(back));
        assertTrue(back.getTimestamp() >= before && back.getTimestamp() <= System.currentTimeMillis());
        try {
            // With the write switches off, this write must end in an IOException.
            write(dir1.resolveChild("refused.txt"), written);
            fail("written with the write switches off");
        } catch (IOException expected) {
        }
        fs.closeAll();
    }

    @Test
    public void damagedBootSectorIsRefused() throws Exception {
        File image = new File(tmp.getRoot(), "fat.img");
        sh("truncate", "-s", "64M", image.getPath());
        sh("mkfs.vfat", "-F", "32", image.getPath());
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            file.seek(36); // sectors per FAT
            file.writeInt(0);
        }
        try {
            open(image, false);
            fail("mounted a damaged boot sector");
        } catch (IOException expected) {
            // Zero sectors per FAT makes the layout invalid. The 131072 total sectors are the 64
            // MiB image divided into 512-byte sectors.
            assertEquals("Invalid FAT layout: 32 reserved, 0 FAT, 131072 total sectors", expected.getMessage());
        }
    }
}
