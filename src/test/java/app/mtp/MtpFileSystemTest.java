/*
 * Runs MtpFileSystem against a simulated MTP device whose storage is a host folder, with the
 * Robolectric shadows standing in for USB access and permission. Each test first calls open().
 * That call attaches the simulated device, opens a MtpDeviceProxy on it and takes the first file
 * system the proxy reports. The first test checks the label, total space, listing, sizes and
 * dates, then reads a file back through its channel. The second test makes chosen operations fail
 * on the simulated device and checks how a failure surfaces.
 */
package app.mtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.hardware.usb.UsbDevice;

import app.device.MtpDevices;
import app.device.ShadowMassStorageConnection;
import app.device.ShadowUsbPermission;
import app.storage.VirtualFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Random;

/** The PTP exchange of MtpFileSystem with an MTP device serving a folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMassStorageConnection.class, ShadowUsbPermission.class})
public class MtpFileSystemTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    // Set by open(). The error test uses its name to look up the simulated device, so open() must
    // run before that lookup.
    private UsbDevice device;

    private MtpFileSystem open(File folder) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The returned device is backed by the given folder, so every listing and read below is
        // served from the files created in the test.
        device = MtpDevices.attach(app, folder);
        MtpDeviceProxy proxy = new MtpDeviceProxy(app, device, device.getInterface(0));
        // The proxy must be opened before getFileSystems can report the device's storage.
        assertTrue(proxy.open());
        return (MtpFileSystem) proxy.getFileSystems(false).iterator().next();
    }

    @Test
    public void listsFoldersWithSizesAndDatesAndReadsAFile() throws Exception {
        File root = tmp.newFolder("Phone");
        File dcim = new File(root, "DCIM");
        dcim.mkdir();
        byte[] photo = new byte[70001];
        new Random(5).nextBytes(photo);
        File photoFile = new File(dcim, "photo.jpg");
        Files.write(photoFile.toPath(), photo);
        File notes = new File(root, "notes.txt");
        Files.write(notes.toPath(), "hello".getBytes());
        // A whole number of seconds, so the date comes back exactly even if the device side keeps
        // only seconds.
        notes.setLastModified(1700000000000L);
        try (RandomAccessFile big = new RandomAccessFile(new File(root, "video.mp4"), "rw")) {
            big.setLength(5L << 30); // sparse: over 4 GiB, so its size comes as a 64-bit property
        }

        MtpFileSystem fs = open(root);
        assertEquals("Phone", fs.getLabel());
        assertEquals(root.getTotalSpace(), fs.getTotalSpace());
        VirtualFile[] children = fs.getRootDirectory().listChildren();
        // The test expects this order: DCIM, notes.txt, then video.mp4.
        assertEquals(3, children.length);
        assertEquals("DCIM", children[0].getName());
        assertTrue(children[0].isDirectory());
        assertEquals("notes.txt", children[1].getName());
        assertEquals(5, children[1].getSize());
        assertEquals(1700000000000L, children[1].getModified());
        // 5 << 30 is 5368709120 bytes, beyond the 4294967295 that an unsigned 32-bit size can
        // hold.
        assertEquals(5L << 30, children[2].getSize());

        VirtualFile[] inDcim = children[0].listChildren();
        assertEquals("photo.jpg", inDcim[0].getName());
        assertEquals(photo.length, inDcim[0].getSize());
        // photo.jpg keeps the time it was written, which may carry milliseconds, so only whole
        // seconds are compared.
        assertEquals(photoFile.lastModified() / 1000, inDcim[0].getModified() / 1000);
        // Ten spare bytes keep the buffer from filling. The loop below then ends only when the
        // channel reports no more data, and any bytes past the file's end would make the array
        // comparison fail.
        ByteBuffer read = ByteBuffer.allocate(photo.length + 10);
        try (FileChannel channel = inDcim[0].openChannel()) {
            while (channel.read(read) > 0) {
            }
        }
        // After the flip, remaining() is the number of bytes actually read.
        read.flip();
        byte[] bytes = new byte[read.remaining()];
        read.get(bytes);
        assertArrayEquals(photo, bytes);
    }

    @Test
    public void anErrorResponseIsThrownAsMtpException() throws Exception {
        MtpFileSystem fs = open(tmp.newFolder("Phone"));
        // failOperation makes the device answer that operation with that response code. Listing
        // the root sends it, so the device's code reaches MtpException.code.
        MtpDevices.find(device.getDeviceName()).failOperation(0x1007, 0x2002);
        try {
            fs.getRootDirectory().listChildren();
            fail();
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof MtpException);
            assertEquals(0x2002, ((MtpException) e).code);
        }
        // a failed storage query leaves the free space at 0 instead of failing
        MtpDevices.find(device.getDeviceName()).failOperation(0x1005, 0x2008);
        // The free-space getter catches the failed query and returns 0.
        assertEquals(0, fs.getFreeSpace());
    }
}
