package app.usb.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import app.device.ShadowMassStorageConnection;
import app.device.ShadowUsbPermission;
import app.device.UsbDrives;

/**
 * The app's bulk-only transport with the project's signing certificate is refused by the drive
 * (the command block signature is a tamper check); behind it, through {@link ImageStorage}, the
 * SCSI exchange: the LUN from INQUIRY and READ CAPACITY, unaligned reads and writes, and a failed
 * command ending in the drive's sense data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMassStorageConnection.class, ShadowUsbPermission.class})
public class UsbMassStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void unplug() throws Exception {
        UsbDrives.detachAll(context);
    }

    // Each test gets its own temporary image, so writes in one test never show in another.
    private static File image(byte[] content) throws Exception {
        File image = File.createTempFile("drive", ".img");
        Files.write(image.toPath(), content);
        return image;
    }

    @Test
    public void theAppsOwnTransportIsRefusedByTheDrive() throws Exception {
        // The certificate is installed before the drive is attached and the storage is built, so
        // the command blocks UsbMassStorage signs carry the value this test expects the drive to
        // refuse.
        UsbDrives.installSigningCertificate(context, Files.readAllBytes(new File(
                getClass().getResource("/app/device/signing-certificate.der").toURI()).toPath()));
        UsbDevice device = UsbDrives.attach(context, image(new byte[64 * 1024]), false);
        ((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(device);
        UsbMassDevice massDevice = new UsbMassDevice(context, device);
        assertTrue(massDevice.open());
        UsbMassStorage storage = new UsbMassStorage(massDevice, device.getInterface(0),
                massDevice.connection, "sync");
        assertEquals(0, storage.openInterface());
        try {
            // The expected failure is a plain CommandFailedException reporting too many retries,
            // and not a SenseException, so no sense data was fetched for it.
            storage.createDevice((byte) 0);
            fail("a command block with the project's signature was taken");
        } catch (CommandFailedException e) {
            assertFalse(e.toString(), e instanceof SenseException);
            assertTrue(e.getMessage(), e.getMessage().contains("too many retries"));
        }
    }

    @Test
    public void behindTheCheckBlocksAreReadAndWritten() throws Exception {
        byte[] content = new byte[1 << 20];
        // Seeded random content makes any misplaced or unwritten byte show up in the comparisons
        // below.
        new Random(1).nextBytes(content);
        File image = image(content);
        ImageStorage storage = ImageStorage.preOpen(context, UsbDrives.attach(context, image, false));

        assertEquals(0, storage.readMaxLun());
        Lun lun = storage.createDevice((byte) 0);
        assertTrue(lun.isReady());
        assertFalse(lun.isFlagged());
        // The 1 MiB image holds 2048 blocks of 512 bytes. getBlockCount gives 2047, the last
        // block's address as READ CAPACITY reports it, while getTotalBytes still gives the full
        // 1048576.
        assertEquals(2047, lun.getBlockCount());
        assertEquals(512, lun.getBlockSize());
        assertEquals(content.length, lun.getTotalBytes());
        LunChannel channel = new LunChannel(storage, lun);

        ByteBuffer read = ByteBuffer.allocate(3000);
        // The read starts at 2660, which is 100 bytes into block 5, and ends at 5660, inside block
        // 11 (5632 to 6143), so the blocks at both ends are only partly read.
        assertEquals(3000, channel.read(read, 5 * 512 + 100));
        assertArrayEquals(Arrays.copyOfRange(content, 5 * 512 + 100, 5 * 512 + 3100), read.array());

        byte[] written = new byte[700];
        Arrays.fill(written, (byte) 0x5A);
        // Despite its name, readBlock with a wrapped array and 4 writes here, as the file check
        // below shows. Offset 9000 is 296 bytes into block 17 (8704), and the end at 9700 falls in
        // block 18 (9216 to 9727), so both blocks are only partly replaced.
        assertEquals(700, channel.readBlock(ByteBuffer.wrap(written), 9000, 4));
        // Reading the image file directly checks the drive's writes. Bytes 8999 and 9700 lie just
        // outside the range and must keep the original content, while 9000 to 9699 must hold 0x5A.
        try (RandomAccessFile file = new RandomAccessFile(image, "r")) {
            byte[] back = new byte[702];
            file.seek(8999);
            file.readFully(back);
            assertEquals(content[8999], back[0]);
            assertArrayEquals(written, Arrays.copyOfRange(back, 1, 701));
            assertEquals(content[9700], back[701]);
        }
    }

    @Test
    public void aFailedReadGivesTheDrivesSenseData() throws Exception {
        UsbDevice device = UsbDrives.attach(context, image(new byte[64 * 1024]), false);
        ImageStorage storage = ImageStorage.preOpen(context, device);
        LunChannel channel = new LunChannel(storage, storage.createDevice((byte) 0));
        // Makes the drive fail READ(10), opcode 0x28, with sense key 3 and additional sense code
        // 0x11; the last argument is passed as 0.
        UsbDrives.find(device.getDeviceName()).failCommand(0x28, 3, 0x11, 0);
        try {
            channel.read(ByteBuffer.allocate(512), 0);
            fail("read of a failing drive returned");
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof SenseException);
            // In fixed-format sense data the sense key is the low nibble of byte 2 and byte 12
            // holds the additional sense code. These asserts therefore check that the values given
            // to failCommand arrive unchanged.
            ByteBuffer sense = ((SenseException) e).sense.buffer;
            assertEquals(3, sense.get(2) & 0xF); // MEDIUM ERROR
            assertEquals(0x11, sense.get(12));
        }
    }
}
