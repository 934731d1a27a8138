package archive;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.preference.PreferenceManager;

import app.bits.FileNode;
import app.device.UsbDrives;
import app.io.AbstractSectorFileSystem;
import app.storage.VirtualFile;
import app.tasks.StorageCallable;
import app.usb.command.DeviceScanner;
import app.usb.command.ImageStorage;
import app.usb.command.LunHandle;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Disk images for the volume tests: made by the system's mkfs tools, and mounted as the app mounts
 * a USB drive (the drive stand-in serves the image; its mass storage is opened behind the
 * tamper check, app.usb.command.ImageStorage, its LUN and
 * partitions scanned, then StorageCallable opens the file system with the write switches as
 * given). Tests using it register the shadows ShadowMassStorageConnection and ShadowUsbPermission.
 */
public final class UsbImages {
    private UsbImages() {
    }

    /** Runs a command; fails unless it exits with 0. Returns its output. */
    public static String sh(String... command) throws IOException, InterruptedException {
        return run(0, command);
    }

    public static String run(int exitCode, String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output;
        try (InputStream in = process.getInputStream()) {
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int code = process.waitFor();
        if (code != exitCode) {
            throw new IOException(Arrays.toString(command) + " exited with " + code + ": " + output);
        }
        return output;
    }

    public static AbstractSectorFileSystem open(File image, boolean writeSwitches) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("enableWriteTerms", writeSwitches).putBoolean("enableWrite", writeSwitches)
                .putString("usbDriver", "sync").commit();
        UsbDevice device = UsbDrives.attach(app, image, false);
        ImageStorage storage = ImageStorage.preOpen(app, device); // behind the tamper check
        LunHandle handle = new LunHandle(storage);
        DeviceScanner.expandLuns(handle);
        DeviceScanner.scanLun(handle);
        new DeviceScanner(app, storage, null, command -> { }).scanPartitions(handle);
        if (handle.info == null) { // listed as an error row, which a tap does not open
            throw new IOException("No partition, status " + handle.openCount);
        }
        return new StorageCallable(handle, (NexusViewerApplication) app).openFileSystem();
    }

    /** The names in a folder, sorted. */
    public static List<String> names(VirtualFile folder) {
        List<String> names = new ArrayList<>();
        for (VirtualFile child : folder.listChildren()) {
            names.add(child.getName());
        }
        names.sort(null);
        return names;
    }

    public static byte[] random(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    public static byte[] read(VirtualFile file) throws IOException {
        try (FileChannel channel = file.openChannel()) {
            ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
            while (buffer.hasRemaining() && channel.read(buffer) > 0) {
            }
            return buffer.array();
        }
    }

    /** Writes in pieces, as a copy does. */
    public static void write(VirtualFile file, byte[] bytes) throws IOException {
        try (FileChannel channel = ((FileNode) file).openWriteChannel()) {
            for (int offset = 0; offset < bytes.length; offset += 16384) {
                channel.write(ByteBuffer.wrap(bytes, offset, Math.min(16384, bytes.length - offset)));
            }
        }
    }
}
