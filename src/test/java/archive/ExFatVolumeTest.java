package archive;

import static archive.UsbImages.open;
import static archive.UsbImages.sh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.device.ShadowMassStorageConnection;
import app.device.ShadowUsbPermission;
import app.storage.FileSystemType;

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
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * An exFAT drive made by mkfs.exfat and filled through exfat-fuse, mounted as the app mounts a USB
 * drive: the checks of FatVolumeTest (label, free space, names, sizes, dates, contents; a file
 * written with the write switches on is sound for fsck.exfat and reads back; with them off the
 * volume refuses writes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMassStorageConnection.class, ShadowUsbPermission.class})
public class ExFatVolumeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exfat() throws Exception {
        File src = FatVolumeTest.sampleTree(tmp);
        File image = new File(tmp.getRoot(), "exfat.img");
        sh("truncate", "-s", "32M", image.getPath());
        sh("mkfs.exfat", "-L", "VOLLABEL", image.getPath());
        mounted(image, "cp -r --preserve=timestamps '" + src + "'/. \"$1\"");
        File copy = new File(tmp.getRoot(), "copy");
        FatVolumeTest.check(image, FileSystemType.EXFAT, "fsck.exfat", () -> Long.parseLong(
                sh("dump.exfat", image.getPath()).replaceAll("(?s).*Free Clusters:\\s*(\\d+).*", "$1")) * 4096,
                path -> {
                    mounted(image, "cp \"$1/" + path + "\" '" + copy + "'");
                    return Files.readAllBytes(copy.toPath());
                });
    }

    /** Runs a shell command with the image mounted by exfat-fuse (on a loop device) at $1. */
    private void mounted(File image, String command) throws Exception {
        File mount = new File(tmp.getRoot(), "mount");
        mount.mkdir();
        sh("sh", "-c", "l=$(losetup -f --show \"$0\") || exit 1; mount.exfat-fuse $l \"$1\" && { " + command
                + "; }; r=$?; umount \"$1\"; losetup -d $l; exit $r", image.getPath(), mount.getPath());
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
}
