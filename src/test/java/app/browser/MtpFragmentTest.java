/*
 * Simulates an MTP phone backed by a temporary folder holding DCIM and notes.txt, and drives the
 * viewer from its storage list. attachPhone prepares the folder and preference, then attaches the
 * device. The first test taps the device, checks its storage row and opens it down to the file
 * listing. The second test makes the device fail one operation and waits for the app's message.
 */
package app.browser;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.preference.PreferenceManager;

import app.device.MtpDevices;
import app.device.ShadowMassStorageConnection;
import app.device.ShadowUsbPermission;

import com.google.android.gms.internal.measurement.d2_2;
import com.lanmebex.nexususb.viewer.Launch;
import com.lanmebex.nexususb.viewer.NexusUsbViewerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * An MTP device from the start: tapped in the storage list (permission granted), its storage is
 * listed with its description and size, and opens as a volume; an operation the device answers
 * with an error shows the app's message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMassStorageConnection.class, ShadowUsbPermission.class})
public class MtpFragmentTest {
    // The phone folder lives here and is removed after each test.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UsbDevice attachPhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File phone = tmp.newFolder("Phone");
        new File(phone, "DCIM").mkdir();
        Files.write(new File(phone, "notes.txt").toPath(), "hello".getBytes());
        // The preference is stored before the device is attached and the app starts, so the app
        // reads it on its first launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("connectAutomatically", false).commit();
        return MtpDevices.attach(app, phone);
    }

    @Test
    public void aTappedDeviceShowsItsStorageWhichOpensAsAVolume() throws Exception {
        attachPhone();
        NexusUsbViewerActivity activity = Launch.start().get();
        BrowseVolumeTest.tap(activity, "MTP device Phone");
        List<String> texts = Launch.texts(activity);
        assertTrue(texts.toString(), texts.contains("Phone"));
        // The expected size comes from the temporary folder's file system total, passed through
        // the same formatter the app's row is checked against.
        assertTrue(texts.toString(), texts.contains(d2_2.p(tmp.getRoot().getTotalSpace())));

        BrowseVolumeTest.tap(activity, "Phone");
        String folders = activity.getString(com.lanmebex.nexususb.viewer.R.string.category_folders);
        BrowseVolumeTest.waitFor(() -> BrowseVolumeTest.shows(activity, folders));
        BrowseVolumeTest.tap(activity, folders);
        BrowseVolumeTest.waitFor(() -> BrowseVolumeTest.shows(activity, "notes.txt"));
        assertTrue(Launch.texts(activity).toString(), BrowseVolumeTest.shows(activity, "DCIM"));
    }

    @Test
    public void anErrorResponseShowsTheAppsMessage() throws Exception {
        UsbDevice device = attachPhone();
        // The device is told to answer operation 0x1004 with response 0x2002. The expected message
        // below carries both codes as given, prefixed by the failing call's name.
        MtpDevices.find(device.getDeviceName()).failOperation(0x1004, 0x2002);
        NexusUsbViewerActivity activity = Launch.start().get();
        BrowseVolumeTest.tap(activity, "MTP device Phone");
        BrowseVolumeTest.waitFor(() -> BrowseVolumeTest.shows(activity,
                "getFileSystems() MTP operation 0x1004 failed: response 0x2002"));
    }
}
