package archive;

import static archive.UsbImages.names;
import static archive.UsbImages.open;
import static archive.UsbImages.sh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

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
        check(16, "32M", FileSystemType.FAT16);
    }

    @Test
    public void fat32() throws Exception {
        check(32, "64M", FileSystemType.FAT32);
    }

    private void check(int bits, String size, FileSystemType type) throws Exception {
        File src = tmp.newFolder("src");
        byte[] longFile = random(20000, 1);
        File sub = new File(src, "dir1/sub2");
        sub.mkdirs();
        Files.write(new File(sub, "A rather long file name.bin").toPath(), longFile);
        Files.write(new File(src, "dir1/Mixed.Case.Name.dat").toPath(), random(5000, 2));
        File shortFile = new File(src, "short.txt");
        Files.write(shortFile.toPath(), "hello\n".getBytes());
        shortFile.setLastModified(1614834368000L);
        File image = new File(tmp.getRoot(), "fat.img");
        sh("truncate", "-s", size, image.getPath());
        sh("mkfs.vfat", "-F", Integer.toString(bits), "-n", "FATLABEL", image.getPath());
        sh("mcopy", "-s", "-m", "-i", image.getPath(), new File(src, "dir1").getPath(), shortFile.getPath(), "::/");
        String mdir = sh("mdir", "-i", image.getPath(), "::/");
        long free = Long.parseLong(mdir.replaceAll("(?s).*\\n\\s*([0-9 ]+) bytes free.*", "$1").replace(" ", ""));

        AbstractSectorFileSystem fs = open(image, true);
        assertEquals(type, fs.getType());
        VirtualFile root = fs.getRootDirectory();
        assertEquals(Arrays.asList("dir1", "short.txt"), names(root));
        assertEquals("FATLABEL", fs.getLabel());
        assertEquals(free, root.getFreeSpace());
        VirtualFile dir1 = root.resolveChild("dir1");
        assertTrue(dir1.isDirectory());
        assertEquals(Arrays.asList("Mixed.Case.Name.dat", "sub2"), names(dir1));
        VirtualFile file = dir1.resolveChild("sub2").resolveChild("A rather long file name.bin");
        assertEquals(20000, file.getSize());
        assertEquals(new File(sub, "A rather long file name.bin").lastModified() / 2000 * 2000, file.getTimestamp());
        assertArrayEquals(longFile, read(file));
        VirtualFile shortNode = root.resolveChild("short.txt");
        assertEquals(1614834368000L, shortNode.getTimestamp());
        assertEquals("hello\n", new String(read(shortNode)));

        byte[] written = random(70000, 3);
        write(dir1.resolveChild("Written by the app.bin"), written);
        assertTrue(fs.closeAll() == null);
        sh("fsck.vfat", "-n", image.getPath());
        File copy = new File(tmp.getRoot(), "copy");
        sh("mcopy", "-i", image.getPath(), "::/dir1/Written by the app.bin", copy.getPath());
        assertArrayEquals(written, Files.readAllBytes(copy.toPath()));

        fs = open(image, false);
        dir1 = fs.getRootDirectory().resolveChild("dir1");
        assertEquals(Arrays.asList("Mixed.Case.Name.dat", "Written by the app.bin", "sub2"), names(dir1));
        assertArrayEquals(written, read(dir1.resolveChild("Written by the app.bin")));
        try {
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
            file.seek(13);
            file.write(0);
        }
        try {
            open(image, false);
            fail("mounted a damaged boot sector");
        } catch (IOException expected) {
            assertEquals("sectorsPerCluster out of range: 0", expected.getMessage());
        }
    }

    static byte[] random(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    static byte[] read(VirtualFile file) throws IOException {
        try (FileChannel channel = file.openChannel()) {
            ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
            while (buffer.hasRemaining() && channel.read(buffer) > 0) {
            }
            return buffer.array();
        }
    }

    /** Writes in pieces, as a copy does. */
    static void write(VirtualFile file, byte[] bytes) throws IOException {
        try (FileChannel channel = ((FileNode) file).openWriteChannel()) {
            for (int offset = 0; offset < bytes.length; offset += 16384) {
                channel.write(ByteBuffer.wrap(bytes, offset, Math.min(16384, bytes.length - offset)));
            }
        }
    }
}
