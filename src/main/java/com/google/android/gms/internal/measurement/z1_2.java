package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Process;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import kotlin.time.DurationUnit;
import kotlin.time.DurationUnitKt;

/**
 * Static helpers R8 kept under this name: time-unit conversion, and the cache-file and
 * mapping helpers of the typeface code (as androidx.core's TypefaceCompatUtil does them).
 */
public final class z1_2 {
    private z1_2() {
    }

    /** value in unit from, converted to unit to (kotlin.time's duration units). */
    public static long i(long value, DurationUnit from, DurationUnit to) {
        return DurationUnitKt.toTimeUnit(to).convert(value, DurationUnitKt.toTimeUnit(from));
    }

    /** A new, unused file in the cache directory, or null when none can be made. */
    public static File x(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";
        for (int i = 0; i < 100; i++) {
            File file = new File(cacheDir, prefix + i);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException ignored) {
                // try the next name
            }
        }
        return null;
    }

    /** Copies the stream into file; false on failure. */
    public static boolean k(File file, InputStream in) {
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies the raw resource id into file; false on failure. */
    public static boolean j(File file, Resources resources, int id) {
        try (InputStream in = resources.openRawResource(id)) {
            return k(file, in);
        } catch (IOException | Resources.NotFoundException e) {
            return false;
        }
    }

    /** Maps the content at uri read-only, or null when it can't be opened. */
    public static MappedByteBuffer B(Uri uri, Context context) {
        try (android.os.ParcelFileDescriptor pfd =
                     context.getContentResolver().openFileDescriptor(uri, "r", null)) {
            if (pfd == null) {
                return null;
            }
            try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel channel = in.getChannel();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            }
        } catch (IOException e) {
            return null;
        }
    }
}
