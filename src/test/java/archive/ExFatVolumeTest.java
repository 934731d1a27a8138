package archive;

import static archive.FatVolumeTest.random;
import static archive.FatVolumeTest.read;
import static archive.FatVolumeTest.write;
import static archive.UsbImages.names;
import static archive.UsbImages.open;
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * An exFAT drive made by mkfs.exfat, mounted as the app mounts a USB drive: label and free space;
 * a folder and files with long names written with the write switches on leave a volume that
 * fsck.exfat finds sound, and list and read back with their sizes and dates; with the switches
 * off the volume refuses writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMassStorageConnection.class, ShadowUsbPermission.class})
public class ExFatVolumeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exfat() throws Exception {
        File image = new File(tmp.getRoot(), "exfat.img");
        sh("truncate", "-s", "32M", image.getPath());
        sh("mkfs.exfat", "-L", "EXLABEL", image.getPath());

        AbstractSectorFileSystem fs = open(image, true);
        assertEquals(FileSystemType.EXFAT, fs.getType());
        VirtualFile root = fs.getRootDirectory();
        assertEquals(0, root.listChildren().length);
        assertEquals("EXLABEL", fs.getLabel());
        assertEquals(freeClusters(image) * 4096, root.getFreeSpace());
        // The app makes no folders: the test makes one through the app's write path, as a new
        // entry flagged as a directory holding one cleared cluster.
        ExFatFile folder = (ExFatFile) root.resolveChild("A folder with a long name");
        folder.attributes = 16;
        write(folder, new byte[4096]);
        long before = System.currentTimeMillis() / 10 * 10;
        byte[] longFile = random(20000, 1);
        write(folder.resolveChild("A rather long file name.bin"), longFile);
        write(root.resolveChild("short.txt"), "hello\n".getBytes());
        long after = System.currentTimeMillis();
        assertTrue(fs.closeAll() == null);
        sh("fsck.exfat", "-n", image.getPath());

        fs = open(image, false);
        root = fs.getRootDirectory();
        assertEquals(Arrays.asList("A folder with a long name", "short.txt"), names(root));
        assertEquals(freeClusters(image) * 4096, root.getFreeSpace());
        VirtualFile dir = root.resolveChild("A folder with a long name");
        assertTrue(dir.isDirectory());
        assertEquals(Arrays.asList("A rather long file name.bin"), names(dir));
        VirtualFile file = dir.resolveChild("A rather long file name.bin");
        assertEquals(20000, file.getSize());
        assertTrue(file.getTimestamp() + " not in " + before + ".." + after,
                file.getTimestamp() >= before && file.getTimestamp() <= after);
        assertArrayEquals(longFile, read(file));
        assertEquals("hello\n", new String(read(root.resolveChild("short.txt"))));
        try {
            write(dir.resolveChild("refused.txt"), longFile);
            fail("written with the write switches off");
        } catch (IOException expected) {
        }
        fs.closeAll();
    }

    /**
     * Other systems store local time with its UTC offset (bit 7 set, 15-minute steps): 10:00:04.50
     * at UTC+2 is 08:00:04.50 UTC, whatever this device's time zone.
     */
    @Test
    public void timestampWithUtcOffset() {
        ByteBuffer entry = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        entry.putInt(12, (2024 - 1980) << 25 | 5 << 21 | 6 << 16 | 10 << 11 | 2);
        entry.put(21, (byte) 50);
        entry.put(23, (byte) (0x80 | 8));
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2024, Calendar.MAY, 6, 8, 0, 4);
        assertEquals(utc.getTimeInMillis() + 500, ExFatFile.readTimestamp(12, 21, entry, 23));
    }

    @Test
    public void damagedBootSectorIsRefused() throws Exception {
        File image = new File(tmp.getRoot(), "exfat.img");
        sh("truncate", "-s", "32M", image.getPath());
        sh("mkfs.exfat", image.getPath());
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            file.seek(110);
            file.write(0);
        }
        try {
            open(image, false);
            fail("mounted a damaged boot sector");
        } catch (IOException expected) {
            assertEquals("numberOfFats out of range: 0", expected.getMessage());
        }
    }

    private static long freeClusters(File image) throws Exception {
        String dump = sh("dump.exfat", image.getPath());
        return Long.parseLong(dump.replaceAll("(?s).*Free Clusters:\\s*(\\d+).*", "$1"));
    }
}
