/*
 * Decodes a raw image into an Android Bitmap as a cancellable task. call() opens the source's
 * reader through openRaw, checks the decoded size against the proxied element's recorded size,
 * processes the raw data and converts it to a bitmap in the requested or fallback config. The
 * decoder is kept in rawDecoder during the call so cancel can raise its cancel flag; state bit 1
 * marks cancellation, bit 2 a started call and bit 4 completion.
 */
package app.image;

import app.media.ImageElement;
import app.media.ImageSize;
import app.media.ProxyElement;
import app.media2.BitmapRequest;
import app.storage.DataSource;
import app.task.AbstractTask;
import app.thumbnail.BitmapTask;
import app.thumbnail.ImageTarget;

import android.graphics.Bitmap;
import android.os.Build;
import android.system.Os;

import com.lorsalor.photo.libraw.LibRaw;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LibRawBitmapDecoder extends AbstractTask implements BitmapTask {
    public final BitmapRequest request;
    public final ProxyElement source;
    /**
     * Set only inside call(); while it is null, cancel skips the decoder flag.
     */
    public LibRaw rawDecoder;

    public LibRawBitmapDecoder(ProxyElement proxyElement, BitmapRequest bitmapRequest) {
        this.source = proxyElement;
        this.request = bitmapRequest;
    }

    /**
     * Opens the reader in libRaw, preferring the native descriptor and falling back to the whole
     * byte buffer. On any failure libRaw is recycled before IOException is thrown, so callers must
     * not reuse it.
     */
    public static void openRaw(LibRaw libRaw, DataSource dataSource) throws IOException {
        byte[] data;
        FileDescriptor fileDescriptor = dataSource.getFileDescriptor();
        int result = -1;
        int i = -1;
        if (fileDescriptor != null) {
            try {
                // Reads the private int field of FileDescriptor by reflection; any failure, or a
                // null descriptor, leaves -1 and selects the byte path.
                i = fileDescriptor.getClass().getDeclaredField("descriptor").getInt(fileDescriptor);
            } catch (Exception e) {
                // no native descriptor available, fall back to reading the bytes
                i = -1;
            }
        }
        if (i == -1) {
            data = dataSource.readBytes();
            // No bytes is an open failure.
            if (data == null) {
                libRaw.recycle();
                throw new IOException("LibRaw.open() failed");
            }
        } else {
            data = null;
        }
        libRaw.setCameraWhiteBalance(true);
        try {
            int opened;
            if (i == -1) {
                opened = libRaw.openBuffer(data, data.length);
            } else {
                opened = libRaw.openFd(i);
                // Closed once openFd has returned.
                Os.close(fileDescriptor);
            }
            result = opened;
        } catch (Throwable e) {
            // any failure leaves result non-zero and is reported below
        }
        // A thrown Throwable leaves result at -1, so it is reported the same way as a non-zero
        // open code.
        if (result != 0) {
            libRaw.recycle();
            throw new IOException("LibRaw.open() failed");
        }
        libRaw.setOrientation(0);
    }

    /**
     * Returns true if the task had not started (marking it cancelled) or is already stopped, and
     * false once it has finished or is marked cancelled without running; otherwise a running
     * decode gets the decoder's cancel flag and the cancel bit.
     */
    @Override
    public final boolean cancel(boolean z) {
        if (this.state == 0) {
            this.state |= 1;
            z = true;
        } else {
            z = isStopped();
        }
        if (z) {
            return true;
        }
        if ((this.state & 4) == 4 || (this.state & 3) == 1) {
            return false;
        }
        LibRaw libRaw = this.rawDecoder;
        if (libRaw != null) {
            libRaw.setCancelFlag();
        }
        this.state |= 1;
        return true;
    }

    @Override
    public final Bitmap call() throws IOException {
        if (isStopped()) {
            return null;
        }
        this.state |= 2;
        Bitmap.Config config = this.request.config;
        // RGBA_F16 is kept only when requested on API 29 or later; every other config, and F16
        // below 29, decodes as ARGB_8888.
        Bitmap.Config outputConfig = (Build.VERSION.SDK_INT >= 29 && config == Bitmap.Config.RGBA_F16)
                ? Bitmap.Config.RGBA_F16 : Bitmap.Config.ARGB_8888;
        LibRaw libRaw;
        if (config == outputConfig) {
            libRaw = new LibRaw();
        } else {
            libRaw = new LibRaw();
        }
        Bitmap bitmap;
        // try-with-resources closes libRaw on every exit, including the early null returns after a
        // stop check.
        try (libRaw) {
            this.rawDecoder = libRaw;
            openRaw(libRaw, this.source.reader);
            if (isStopped()) {
                return null;
            }
            ImageTarget imageTarget = this.request.source;
            int width = imageTarget.getWidth();
            int height = imageTarget.getHeight();
            int width2 = libRaw.getWidth();
            int height2 = libRaw.getHeight();
            ImageSize imageSize = new ImageSize(width2, height2);
            ImageElement element = this.source.delegate;
            // A mismatch is logged and the element's dimensions are overwritten with the decoded
            // ones, so later size checks see the raw size.
            if (!imageSize.equals(element.getSize())) {
                Logger logger = Logger.getLogger("LibRawBitmapDecoder");
                logger.log(Level.WARNING, "Dimension does not match decoded {0}: {1} != {2}",
                        new Object[]{this.request, element.getSize(), imageSize});
                element.setDimensions(imageSize);
            }
            // Half size is requested when the smaller target-to-raw ratio is at most 0.5: a
            // 1000x750 target on a 4000x3000 raw gives 0.25 and turns it on, while 2500x1875 gives
            // 0.625 and keeps full size.
            libRaw.setHalfSize(Math.min(((float) width) / ((float) width2), ((float) height) / ((float) height2)) <= 0.5f);
            libRaw.dcrawProcess();
            if (isStopped()) {
                return null;
            }
            if (Build.VERSION.SDK_INT >= 29) {
                switch (outputConfig) {
                    case ARGB_8888:
                        bitmap = libRaw.b(3);
                        break;
                    case RGBA_F16:
                        bitmap = libRaw.b(22);
                        break;
                    default:
                        throw new IllegalArgumentException("Bitmap.Config must be ARGB_8888 or RGBA_F16");
                }
            } else {
                bitmap = libRaw.getMutableBitmap(outputConfig);
            }
            // Keeps only the cancel bit and marks completion; the stopped returns above leave bit
            // 4 unset.
            this.state = (this.state & 1) | 4;
        }
        return bitmap;
    }

    @Override
    public final int getRotation() {
        return this.request.mRotation;
    }
}
