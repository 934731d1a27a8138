/*
 * Wraps another bitmap task so its output is also WebP-encoded and attached to a metadata reader.
 * call() runs the delegate inline, compresses a non-null result at quality 90 and stores it as a
 * new entry with the bitmap's size and the delegate's rotation. cancel forwards to the delegate
 * once this task has started.
 */
package app.image;

import app.media.FileSourceEntry;
import app.media.ImageSize;
import app.media.OrientedElement;
import app.media2.BaseMetadataReader;
import app.storage.ProviderSource;
import app.task.AbstractTask;
import app.thumbnail.BitmapTask;

import android.graphics.Bitmap;
import android.os.Build;

import java.io.ByteArrayOutputStream;

/**
 * Runs the wrapped bitmap task, then stores a WebP copy of its result in encoder.source. The task
 * itself returns the original bitmap.
 */
public final class WebpEncoder extends AbstractTask implements BitmapTask {
    public final BitmapTask delegate;
    public final BaseMetadataReader encoder;

    public WebpEncoder(final BitmapTask bitmapTask, final BaseMetadataReader metadataMapper) {
        this.delegate = bitmapTask;
        this.encoder = metadataMapper;
    }

    /**
     * Before start, cancellation only marks this task; later it tries to cancel the delegate and
     * sets the cancel bit when that succeeds, yet returns false in that case too.
     */
    @Override
    public final boolean cancel(boolean z) {
        if (this.state == 0) {
            this.state |= 1;
            z = true;
        } else {
            z = this.isStopped();
        }
        if (z) {
            return true;
        }
        final BitmapTask delegate = this.delegate;
        if (delegate instanceof AbstractTask && ((AbstractTask)delegate).cancel(true)) {
            this.state |= 1;
        }
        return false;
    }

    @Override
    public final Bitmap call() throws Exception {
        Bitmap bitmap = null;
        if (this.isStopped()) {
            return null;
        }
        this.state |= 2;
        final BitmapTask delegate = this.delegate;
        // Runs synchronously on the calling thread. A null result leaves encoder.source unchanged
        // and returns null.
        final Bitmap b = (Bitmap)delegate.call();
        if (b != null) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            Bitmap.CompressFormat compressFormat;
            if (Build.VERSION.SDK_INT >= 30) {
                compressFormat = Bitmap.CompressFormat.WEBP_LOSSY;
            }
            else {
                compressFormat = Bitmap.CompressFormat.WEBP;
            }
            b.compress(compressFormat, 90, byteArrayOutputStream);
            // The stored entry holds the compressed bytes, while the returned bitmap is the
            // uncompressed original.
            final OrientedElement fileSourceEntry = new FileSourceEntry(new ImageSize(b.getWidth(), b.getHeight()),
                    new ProviderSource(1, byteArrayOutputStream.toByteArray()));
            fileSourceEntry.setRotation(delegate.getRotation());
            this.encoder.source = fileSourceEntry;
            bitmap = b;
        }
        // Completion is marked even when the delegate returned null; an exception from the
        // delegate propagates and leaves the state marked as running.
        this.state = (this.state & 0x1) | 0x4;
        return bitmap;
    }

    @Override
    public final int getRotation() {
        return this.delegate.getRotation();
    }
}
