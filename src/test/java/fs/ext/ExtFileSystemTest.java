/*
 * Builds disk images with mke2fs from a temporary folder, opens them through archive.UsbImages and
 * compares what the app reads against the source: names, counts, sizes, timestamps, contents and
 * link targets. check() does the whole cycle for one filesystem type and block size. The last test
 * corrupts one superblock field and expects opening to fail with an exact message.
 */
package fs.ext;

import static archive.UsbImages.names;
import static archive.UsbImages.open;
import static archive.UsbImages.random;
import static archive.UsbImages.read;
import static archive.UsbImages.sh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * ext4 (4 KiB and 1 KiB blocks, with metadata checksums) and ext2 drives made by mke2fs from a folder,
 * mounted as the app mounts a USB drive: label, nested folders, a folder of many entries, sizes,
 * dates, a file of many blocks and symbolic links (held in the inode and in a block).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMassStorageConnection.class, ShadowUsbPermission.class})
public class ExtFileSystemTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void ext4BlocksOf4KiB() throws Exception {
        check("ext4", "4096");
    }

    @Test
    public void ext4BlocksOf1KiB() throws Exception {
        check("ext4", "1024");
    }

    /** Without extents: the file's blocks are found through single and double indirect blocks. */
    @Test
    public void ext2BlocksOf1KiB() throws Exception {
        check("ext2", "1024");
    }

    private void check(String type, String blockSize) throws Exception {
        File src = tmp.newFolder("src");
        File sub = new File(src, "dir1/sub2");
        sub.mkdirs();
        // 300000 bytes take 74 blocks of 4 KiB or 293 of 1 KiB. With 1 KiB ext2 blocks, 12 direct
        // pointers and one single indirect block of 256 cover 268, so the last 25 need the double
        // indirect block.
        byte[] data = random(300000, 1);
        Files.write(new File(sub, "A rather long file name.bin").toPath(), data);
        File shortFile = new File(src, "short.txt");
        Files.write(shortFile.toPath(), "hello\n".getBytes());
        shortFile.setLastModified(1614834368000L);
        // This target is 37 bytes, under 60, so it is kept in the inode itself.
        Files.createSymbolicLink(Paths.get(src.getPath(), "link"), Paths.get("dir1/sub2/A rather long file name.bin"));
        // a target of 60 bytes or more is kept in a data block
        Files.createSymbolicLink(Paths.get(sub.getPath(), "slow link"), Paths.get("./".repeat(20) + "A rather long file name.bin"));
        File many = new File(src, "many");
        many.mkdir();
        // Each entry takes an 8-byte header plus its 30- or 31-byte name rounded up to 4, i.e. 40
        // bytes, so the 60 need 2400 bytes: several 1 KiB blocks.
        for (int i = 0; i < 60; i++) {
            Files.write(new File(many, "file with a fairly long name " + i).toPath(), new byte[] {(byte) i});
        }
        File image = new File(tmp.getRoot(), "ext.img");
        sh("mke2fs", "-q", "-t", type, "-b", blockSize, "-L", "EXTLABEL", "-d", src.getPath(), image.getPath(), "16M");

        AbstractSectorFileSystem fs = open(image, true);
        assertEquals(FileSystemType.EXTX, fs.getType());
        assertEquals("EXTLABEL", fs.getLabel());
        assertTrue(fs.isWriteProtected()); // with the write switches on
        VirtualFile root = fs.getRootDirectory();
        assertEquals(Arrays.asList("dir1", "link", "lost+found", "many", "short.txt"), names(root));
        assertEquals(60, root.resolveChild("many").listChildren().length);
        VirtualFile dir = root.resolveChild("dir1").resolveChild("sub2");
        assertTrue(dir.isDirectory());
        VirtualFile file = dir.resolveChild("A rather long file name.bin");
        assertEquals(300000, file.getSize());
        // The source file's own modification time is cut to whole seconds, the precision the test
        // expects from the image.
        assertEquals(new File(sub, "A rather long file name.bin").lastModified() / 1000 * 1000, file.getTimestamp());
        assertArrayEquals(data, read(file));
        VirtualFile shortNode = root.resolveChild("short.txt");
        assertEquals(1614834368000L, shortNode.getTimestamp());
        assertEquals("hello\n", new String(read(shortNode)));
        assertArrayEquals(data, read(root.resolveChild("link")));
        assertArrayEquals(data, read(dir.resolveChild("slow link")));
        fs.closeAll();
    }

    @Test
    public void damagedSuperblockIsRefused() throws Exception {
        File image = new File(tmp.getRoot(), "ext.img");
        sh("mke2fs", "-q", "-t", "ext4", image.getPath(), "16M");
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            // The superblock starts at byte 1024, and offset 24 holds the little-endian log2 of
            // the block size above 1 KiB. writeInt stores big-endian, so the bytes 10 00 00 00
            // read back as 16, the value the message quotes.
            file.seek(1024 + 24);
            file.writeInt(0x10000000);
        }
        try {
            open(image, false);
            fail("mounted a damaged superblock");
        } catch (IOException expected) {
            assertEquals("Invalid ExtX block size: 16", expected.getMessage());
        }
    }
}
