/*
 * Robolectric tests of a USB drive backed by a disk image. plugIn writes the image's MBR, formats
 * both partitions with mkfs.vfat, attaches the image through UsbDrives and pre-opens it. Each test
 * seeds preferences, launches the activity (normally or with the attach intent), taps through the
 * screens and checks which FileSystem AppHost holds in slots 0 and 1. unplug ends the activity and
 * detaches all drives after each test.
 */
package app.browser;

import static app.browser.BrowseVolumeTest.shows;
import static app.browser.BrowseVolumeTest.tap;
import static app.browser.BrowseVolumeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.internal.measurement.d2_2;
import com.lanmebex.nexususb.viewer.Launch;
import com.lanmebex.nexususb.viewer.NexusUsbViewerActivity;
import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.bits.FileSystem;
import app.colors.StorageVolume2;
import app.device.ShadowMassStorageConnection;
import app.device.ShadowUsbPermission;
import app.device.UsbDrives;
import app.host.AppHost;
import app.usb.command.ImageStorage;

/**
 * A USB drive from the start (pre-opened behind the tamper check, ImageStorage) whose MBR holds
 * two FAT16 partitions made by mkfs.vfat: FIRST (8 MB, id 1111-AAAA) and SECOND (10 MB, id
 * 2222-BBBB). Ejecting an opened volume; the dialog for a drive that Android already mounted; the
 * start by the drive's attach intent with "connectAutomatically" on and off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMassStorageConnection.class, ShadowUsbPermission.class})
public class UsbAttachTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = context.getSystemService(UsbManager.class);
    // Seeded before launch with "_lastVolume" and "connectAutomatically", which decide how the
    // drive is opened.
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // The texts the tests wait for and tap as the partitions' rows, derived from each partition's
    // size: 16384 × 512 = 8,388,608 bytes and 20480 × 512 = 10,485,760 bytes.
    private final String first = d2_2.p(16384 * 512L);
    private final String second = d2_2.p(20480 * 512L);
    // Stays null if a test fails before launch, which unplug checks.
    private ActivityController<NexusUsbViewerActivity> controller;
    private File image;

    @After
    public void unplug() throws Exception {
        // The activity is torn down before the drive is detached.
        if (controller != null) controller.pause().stop().destroy(); // ends the scan
        UsbDrives.detachAll(context);
    }

    /** Plugs the drive in, behind the tamper check. */
    private UsbDevice plugIn() throws Exception {
        image = File.createTempFile("usb", ".img");
        image.deleteOnExit();
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            // 20L << 20 is 20,971,520 bytes, or 40960 sectors. The second partition ends at sector
            // 18432 + 20480 − 1 = 38911, inside the image.
            file.setLength(20L << 20);
            ByteBuffer mbr = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
            // Each 16-byte MBR entry (at 446 and 462) gets type 0x06, a FAT16 code, at +4, its
            // start sector at +8 and its sector count at +12, all little-endian.
            mbr.put(446 + 4, (byte) 0x06).putInt(446 + 8, 2048).putInt(446 + 12, 16384);
            mbr.put(462 + 4, (byte) 0x06).putInt(462 + 8, 18432).putInt(462 + 12, 20480);
            // Signature 0xAA55 at 510 ends the sector. The write goes to offset 0, since the file
            // pointer starts there.
            file.write(mbr.putShort(510, (short) 0xAA55).array());
        }
        // Sizes are in KiB: 8192 KiB is 16384 sectors and 10240 KiB is 20480 sectors, matching the
        // MBR entries.
        mkfs("FIRST", "1111AAAA", 2048, 8192);
        mkfs("SECOND", "2222BBBB", 18432, 10240);
        UsbDevice device = UsbDrives.attach(context, image, false);
        ImageStorage.preOpen(context, device);
        return device;
    }

    private void mkfs(String label, String id, int sector, int kilobytes) throws Exception {
        // -F 16 makes FAT16, -s 2 sets two sectors per cluster, -n the label, -i the volume id,
        // and --offset the start sector. mkfs.vfat must be on the PATH, or start throws.
        java.lang.Process process = new ProcessBuilder("mkfs.vfat", "-F", "16", "-s", "2", "-n", label,
                "-i", id, "--offset", String.valueOf(sector), image.getPath(), String.valueOf(kilobytes))
                .redirectErrorStream(true).start();
        // The merged output is read before waitFor, so a full pipe can't block the process, and it
        // becomes the failure message.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
    }

    private static AppHost host(NexusUsbViewerActivity activity) {
        return ((NexusViewerApplication) activity.getApplication()).appHost;
    }

    private String drive() {
        return "Disk image " + image.getName();
    }

    /** Android's USB_DEVICE_ATTACHED for the drive, as the manifest routes it. */
    private Intent attached(UsbDevice device) {
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        // The manifest must route the intent to exactly one activity: the AutoLaunchActivity
        // alias, whose target is the main activity.
        List<ResolveInfo> starts = context.getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, starts.size());
        assertEquals(context.getPackageName() + ".AutoLaunchActivity", starts.get(0).activityInfo.name);
        assertEquals(NexusUsbViewerActivity.class.getName(), starts.get(0).activityInfo.targetActivity);
        return intent;
    }

    @Test
    public void ejectClosesTheVolumeAndLeavesTheHostAndTheScreens() throws Exception {
        plugIn();
        controller = Launch.start();
        NexusUsbViewerActivity activity = controller.get();
        tap(activity, drive());
        waitFor(() -> shows(activity, first));
        tap(activity, first);
        waitFor(() -> shows(activity, activity.getString(R.string.category_folders)));
        tap(activity, activity.getString(R.string.category_folders));
        // Slot 0 holds the volume opened by the taps.
        FileSystem volume = host(activity).getFileSystem(0);
        assertEquals("FIRST", volume.getLabel().trim());
        List<FileSystem> closed = new ArrayList<>();
        volume.addListener(closed::add);
        // The second pane shows the same volume.
        host(activity).register(volume, 1);

        // The open-device dialog lists both partitions. Tapping FIRST, the open one, ejects it.
        shadowOf(activity).clickMenuItem(R.id.menu_open_device);
        Launch.idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(2, list.getCount());
        assertEquals("FIRST", ((TrackInfo) list.getItemAtPosition(0)).name);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Launch.idle();

        // The listener must fire exactly once, for this volume.
        assertEquals(List.of(volume), closed);
        assertNull(host(activity).getFileSystem(0));
        // Ejecting clears every slot showing the volume, including slot 1, which was registered
        // separately.
        assertNull(host(activity).getFileSystem(1));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof StorageFragment);
        assertTrue(shows(activity, drive()));
    }

    @Test
    public void aDriveAndroidMountedShowsTheStorageInfoDialog() throws Exception {
        UsbDevice device = plugIn();
        // Android mounted FIRST, the volume this app opened last from the drive.
        File mounted = Files.createTempDirectory("usbdrive").toFile();
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "public:8,1", mounted, "USB drive", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).setFsUuid("1111-AAAA").build());
        // With connectAutomatically on, "Open as USB drive" would reopen FIRST at once (as the
        // attach does): off, the drive's partitions are listed.
        preferences.edit().putLong(device.getSerialNumber() + "_lastVolume", 0x1111AAAAL)
                .putBoolean("connectAutomatically", false).commit();
        // The user gave the app access to all files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // The mounted volume's fsUuid 1111-AAAA is FIRST's id, and the stored lastVolume
        // 0x1111AAAA is that id as a number.
        controller = Launch.start();
        NexusUsbViewerActivity activity = controller.get();

        tap(activity, drive());
        // Because Android mounted the drive, tapping it shows the storage dialog instead of the
        // partitions.
        assertTrue(shows(activity, activity.getString(R.string.storage_dialog_title)));
        tap(activity, activity.getString(R.string.storage_dialog_settings));
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        tap(activity, drive());
        tap(activity, activity.getString(R.string.storage_dialog_mass_storage));
        // Mass-storage access reads the partition table itself, so SECOND is listed.
        waitFor(() -> shows(activity, second));
        activity.getOnBackPressedDispatcher().onBackPressed();
        Launch.idle();

        tap(activity, drive());
        tap(activity, activity.getString(R.string.storage_dialog_open));
        waitFor(() -> host(activity).getFileSystem(0) != null);
        // Opening goes through Android's mount, so the volume is rooted at the mounted directory,
        // not at the image.
        assertEquals(mounted, ((StorageVolume2) host(activity).getFileSystem(0)).getRoot());
        waitFor(() -> shows(activity, activity.getString(R.string.category_folders)));
    }

    @Test
    public void attachingOpensTheDrivesLastPartitionWithoutATap() throws Exception {
        UsbDevice device = plugIn();
        // SECOND was the volume opened last from this drive.
        preferences.edit().putLong(device.getSerialNumber() + "_lastVolume", 0x2222BBBBL).commit();
        // 0x2222BBBB is SECOND's id, so the attach should open SECOND.
        controller = Launch.start(attached(device));
        NexusUsbViewerActivity activity = controller.get();
        // Android doesn't mount the drive within the 2.5 s the app waits for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The 3 s idle passes the app's 2.5 s wait for a mount, so it falls back to opening the
        // partition itself.
        waitFor(() -> host(activity).getFileSystem(0) != null);
        assertEquals("SECOND", host(activity).getFileSystem(0).getLabel().trim());
        waitFor(() -> shows(activity, activity.getString(R.string.category_folders)));
    }

    @Test
    public void withConnectAutomaticallyOffTheDriveIsListedAndWaitsForATap() throws Exception {
        UsbDevice device = plugIn();
        preferences.edit().putLong(device.getSerialNumber() + "_lastVolume", 0x2222BBBBL)
                .putBoolean("connectAutomatically", false).commit();
        controller = Launch.start(attached(device));
        NexusUsbViewerActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Launch.idle();

        assertTrue(shows(activity, drive()));
        // With automatic connection off, launch leaves the drive without USB permission.
        assertFalse(usbManager.hasPermission(device));
        tap(activity, drive());
        waitFor(() -> shows(activity, second));
        Launch.idle();
        // Listing the partitions opens none; only the tap on SECOND does.
        assertNull(host(activity).getFileSystem(0));
        tap(activity, second);
        waitFor(() -> host(activity).getFileSystem(0) != null);
        assertEquals("SECOND", host(activity).getFileSystem(0).getLabel().trim());
    }
}
