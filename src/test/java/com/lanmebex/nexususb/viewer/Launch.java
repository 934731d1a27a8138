package com.lanmebex.nexususb.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in Robolectric as a launch does (the manifest's Application, then the launcher
 * activity resumed and visible) on a phone whose primary storage is Robolectric's external
 * storage folder; reads back the texts on the screen and draws it.
 */
public final class Launch {

    /** The phone's primary shared storage, as StorageManager reports it. */
    public static File addPrimaryStorage() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("emulated");
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            if (volume.isPrimary()) return dir;
        }
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("primary", dir,
                "Internal shared storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        return dir;
    }

    public static ActivityController<NexusUsbViewerActivity> start() {
        addPrimaryStorage();
        ActivityController<NexusUsbViewerActivity> controller =
                Robolectric.buildActivity(NexusUsbViewerActivity.class).setup();
        idle();
        return controller;
    }

    /** The start by an intent, e.g. the USB_DEVICE_ATTACHED one of the AutoLaunchActivity alias. */
    public static ActivityController<NexusUsbViewerActivity> start(android.content.Intent intent) {
        addPrimaryStorage();
        ActivityController<NexusUsbViewerActivity> controller =
                Robolectric.buildActivity(NexusUsbViewerActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Runs the main looper while the app's worker threads finish what they were given. */
    public static void idle() {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The texts shown: the activity's, then the dialog's on top of it. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /**
     * Taps the view showing the text (its nearest clickable ancestor), in the dialog first, then
     * in the activity; false when no shown view has that text.
     */
    public static boolean tap(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View target = null;
        if (dialog != null && dialog.isShowing()) target = find(dialog.getWindow().getDecorView(), text);
        if (target == null) target = find(activity.getWindow().getDecorView(), text);
        if (target == null) return false;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle();
        return true;
    }

    /** The shown TextView with that text, below the view; null when none. */
    public static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws the activity's window and a showing dialog over it into a PNG. */
    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
