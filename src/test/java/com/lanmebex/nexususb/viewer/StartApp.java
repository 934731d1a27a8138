package com.lanmebex.nexususb.viewer;

import android.app.Activity;
import android.app.Application;
import android.hardware.usb.UsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.device.MtpDevices;
import app.device.ShadowMassStorageConnection;
import app.device.ShadowUsbPermission;
import app.device.UsbDrives;
import app.usb.command.ImageStorage;

/**
 * The start command (see the README): launches the app in Robolectric as a user's launch does,
 * taps the texts given in -Dstart.taps (comma-separated, in order; "#N" taps the N-th item of the
 * list or grid on the screen), prints the texts on the screen
 * and saves a PNG of the window (-Dstart.png, default target/start.png). -Dstart.usb=<disk image>
 * plugs in a USB drive serving the image (opened behind the drive's tamper check, see the README),
 * -Dstart.mtp=<folder> an MTP device serving the folder; -Dstart.files=<folder> copies the folder's
 * files into the phone's storage first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi",
        shadows = {ShadowMassStorageConnection.class, ShadowUsbPermission.class})
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String image = System.getProperty("start.usb");
        if (image != null) {
            UsbDevice device = UsbDrives.attach(app, new File(image), false);
            ImageStorage.preOpen(app, device);
        }
        String folder = System.getProperty("start.mtp");
        if (folder != null) MtpDevices.attach(app, new File(folder));
        String files = System.getProperty("start.files");
        if (files != null) copy(new File(files), Launch.addPrimaryStorage());
        ActivityController<NexusUsbViewerActivity> controller = Launch.start();
        Activity activity = controller.get();
        String taps = System.getProperty("start.taps", "");
        for (String text : taps.split(",")) {
            if (text.trim().isEmpty()) continue;
            System.out.println("== tap: " + text.trim());
            boolean tapped = text.trim().startsWith("#")
                    ? tapItem(activity.getWindow().getDecorView(), Integer.parseInt(text.trim().substring(1)))
                    : Launch.tap(activity, text.trim());
            if (!tapped) System.out.println("   (not on the screen)");
        }
        File png = new File(System.getProperty("start.png", "target/start.png"));
        System.out.println("== texts on the screen:");
        for (String text : Launch.texts(activity)) System.out.println(text);
        Launch.savePng(activity, png);
        System.out.println("== window saved as " + png.getAbsolutePath());
    }

    private static boolean tapItem(android.view.View view, int n) {
        if (!view.isShown()) return false;
        if (view instanceof androidx.recyclerview.widget.RecyclerView) {
            androidx.recyclerview.widget.RecyclerView.ViewHolder holder =
                    ((androidx.recyclerview.widget.RecyclerView) view).findViewHolderForAdapterPosition(n - 1);
            if (holder == null) return false;
            holder.itemView.performClick();
            Launch.idle();
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tapItem(group.getChildAt(i), n)) return true;
            }
        }
        return false;
    }

    private static void copy(File from, File to) throws java.io.IOException {
        to.mkdirs();
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) copy(file, target);
            else java.nio.file.Files.copy(file.toPath(), target.toPath());
        }
    }
}
