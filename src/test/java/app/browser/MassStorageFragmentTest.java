/*
 * Builds a 32 MiB disk image with two partitions, attaches it as a USB drive under Robolectric
 * shadows, and drives the viewer activity until the mass storage fragment lists and opens them.
 * openDrive installs the signing certificate, attaches the image, optionally pre-opens it, starts
 * the app and taps the drive if needed. It then checks that permission is granted and the fragment
 * shows. waitFor then polls the screen while the background scan runs. unplug tears the activity
 * down and detaches every drive after each test, so the next test starts with none.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanmebex.nexususb.viewer.Launch;
import com.lanmebex.nexususb.viewer.NexusUsbViewerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.device.ShadowMassStorageConnection;
import app.device.ShadowUsbPermission;
import app.device.UsbDrives;
import app.usb.command.ImageStorage;

import com.google.android.gms.internal.measurement.d2_2;

/**
 * From the start, with a USB drive pre-opened behind the tamper check (ImageStorage): the drive
 * with an MBR of two partitions (FAT16 and ext2, made by mkfs.vfat and mke2fs) is listed,
 * permission is asked and granted, the partitions show with their file system and size, the
 * FAT16 one opens as a volume and the ext one shows its folders' path line. Through the app's own
 * transport (its command blocks carry the certificate-derived signature) the drive refuses the
 * scan, and the error shows in its row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMassStorageConnection.class, ShadowUsbPermission.class})
public class MassStorageFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    private ActivityController<NexusUsbViewerActivity> controller;

    @After
    public void unplug() throws Exception {
        // The null check covers a test that failed before Launch.start assigned the controller.
        if (controller != null) controller.pause().stop().destroy(); // ends the scan
        UsbDrives.detachAll(context);
    }

    // The MBR's two entries tile the image exactly. Partition one runs from sector 2048 for 32768
    // sectors (16 MiB). Partition two starts at 2048 + 32768 = 34816 and runs 30720 sectors,
    // ending at 65536, which is the 32 MiB set by setLength.
    private File makeImage() throws Exception {
        File image = File.createTempFile("usb", ".img");
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            file.setLength(32L << 20);
            ByteBuffer mbr = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
            // Entries sit at 446 and 462 in the standard MBR layout, with the type byte at +4, the
            // starting sector at +8 and the sector count at +12.
            mbr.put(446 + 4, (byte) 0x06).putInt(446 + 8, 2048).putInt(446 + 12, 32768);
            mbr.put(462 + 4, (byte) 0x83).putInt(462 + 8, 34816).putInt(462 + 12, 30720);
            file.write(mbr.putShort(510, (short) 0xAA55).array());
        }
        // The offset is in sectors and the size is 16384 KiB, which is the first partition's 16
        // MiB.
        run("mkfs.vfat", "-F", "16", "--offset", "2048", image.getPath(), "16384");
        // This offset is in bytes: 34816 * 512 = 17825792. 15360 blocks of 1024 bytes equal the
        // second partition's 30720 sectors.
        run("mke2fs", "-q", "-t", "ext2", "-b", "1024", "-E", "offset=" + 34816 * 512,
                image.getPath(), "15360");
        return image;
    }

    // stderr is merged into stdout and read to the end before waitFor. That keeps a full pipe from
    // stalling the tool, and the output becomes the message when the exit code is not 0.
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
    }

    /**
     * Starts the app with the drive plugged in (pre-opened behind the check, or left to the app's
     * own transport) and taps the drive in the storage list; the permission is asked and granted.
     */
    private NexusUsbViewerActivity openDrive(File image, boolean behind) throws Exception {
        UsbDrives.installSigningCertificate(context, Files.readAllBytes(new File(
                getClass().getResource("/app/device/signing-certificate.der").toURI()).toPath()));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("usbDriver", "sync").commit();
        UsbDevice device = UsbDrives.attach(context, image, false);
        if (behind) {
            ImageStorage.preOpen(context, device);
        }
        // The permission is absent before the start, so the grant checked later comes from the
        // tap.
        assertFalse(usbManager.hasPermission(device));
        controller = Launch.start();
        NexusUsbViewerActivity activity = controller.get();
        // The drive is tapped only when the fragment is not already showing. The label TextView is
        // usually not clickable itself, so the loop climbs to its first clickable ancestor, whose
        // click opens the drive.
        if (massStorage(activity) == null) {
            View drive = find(activity.getWindow().getDecorView(), "Disk image " + image.getName());
            while (!drive.isClickable()) {
                drive = (View) drive.getParent();
            }
            drive.performClick();
        }
        Launch.idle();
        assertTrue("permission granted", usbManager.hasPermission(device));
        assertTrue("MassStorageFragment shown", massStorage(activity) != null);
        return activity;
    }

    // Returns the first MassStorageFragment among the attached fragments, or null.
    private static MassStorageFragment massStorage(NexusUsbViewerActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MassStorageFragment) return (MassStorageFragment) f;
        }
        return null;
    }

    /** Waits (up to 20 s) for the scan thread until the screen shows the text. */
    private static List<String> waitFor(NexusUsbViewerActivity activity, String text) throws Exception {
        // The deadline uses nanoTime so clock changes cannot shorten or stretch it. Each pass
        // sleeps 50 ms for the scan thread, drains the main looper, then reads the screen. At
        // least one pass always runs, and on timeout the assert message lists every text shown.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        List<String> texts;
        do {
            Thread.sleep(50);
            Launch.idle();
            texts = Launch.texts(activity);
        } while (!texts.contains(text) && System.nanoTime() < end);
        assertTrue(texts.toString(), texts.contains(text));
        return texts;
    }

    // Depth-first search in child order that returns the first TextView whose text equals the
    // argument exactly, or null.
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void partitionsAreListedAndOneOpens() throws Exception {
        NexusUsbViewerActivity activity = openDrive(makeImage(), true);
        // The expected texts are checked on the same snapshot that held the ext label. The size
        // arguments are the partitions' byte lengths: 32768 * 512 = 16777216 and 30720 * 512 =
        // 15728640.
        List<String> texts = waitFor(activity, activity.getString(R.string.fs_ext));
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.fs_fat16)));
        assertTrue(texts.toString(), texts.contains(d2_2.p(32768 * 512L)));
        assertTrue(texts.toString(), texts.contains(d2_2.p(30720 * 512L)));

        // The FAT16 row is tapped through its clickable ancestor; the folders category appears
        // only once the partition has opened as a volume.
        View fat = find(activity.getWindow().getDecorView(), activity.getString(R.string.fs_fat16));
        while (!fat.isClickable()) {
            fat = (View) fat.getParent();
        }
        fat.performClick();
        waitFor(activity, activity.getString(R.string.category_folders));
    }

    /** The ext partition's path line reads "/" at the root and "/lost+found" in a folder. */
    @Test
    public void theExtPartitionShowsItsPath() throws Exception {
        NexusUsbViewerActivity activity = openDrive(makeImage(), true);
        waitFor(activity, activity.getString(R.string.fs_ext));
        BrowseVolumeTest.tap(activity, activity.getString(R.string.fs_ext));
        waitFor(activity, activity.getString(R.string.category_folders));
        BrowseVolumeTest.tap(activity, activity.getString(R.string.category_folders));
        // The root listing must contain both lost+found and the "/" path line before descending.
        assertTrue(waitFor(activity, "lost+found").toString(), Launch.texts(activity).contains("/"));
        BrowseVolumeTest.tap(activity, "lost+found");
        waitFor(activity, "/lost+found");
    }

    @Test
    public void theAppsOwnTransportIsRefusedAndShowsTheError() throws Exception {
        // 1 << 20 = 1048576 zero bytes with no partition table. The drive is not pre-opened, so
        // the app's own transport does the scan.
        File image = File.createTempFile("usb", ".img");
        Files.write(image.toPath(), new byte[1 << 20]);
        NexusUsbViewerActivity activity = openDrive(image, false);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        String error = null;
        // The loop ends as soon as a text starting with the exception's class name appears, or
        // after 20 s.
        while (error == null && System.nanoTime() < end) {
            Thread.sleep(50);
            Launch.idle();
            for (String text : Launch.texts(activity)) {
                if (text.startsWith("app.usb.command.CommandFailedException")) error = text;
            }
        }
        assertTrue(Launch.texts(activity).toString(), error != null);
    }
}
