/*
 * Decodes a bitmap for a thumbnail request from a DataSource, scaled toward the size of the
 * request's target. call picks a file-descriptor path or a byte-array path from the reader's
 * flags. When no usable size is known, both paths first read the image bounds and store them on
 * the source; then configureOptions chooses a sample size and the image is decoded. isSizeMismatch
 * compares the decoded width with the stored size and, on a mismatch, resets it so one more pass
 * re-reads the bounds. The state shared across passes is the size read from source.delegate and
 * written through source.setDimensions.
 */
package app.thumbnail;

import app.imaging.SampleSizeCalculator;
import app.media.ImageSize;
import app.media.ProxyElement;
import app.media2.BitmapRequest;
import app.media2.ContextInitializer;
import app.storage.DataSource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.system.ErrnoException;
import android.system.Os;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BitmapDecoder implements BitmapTask {
    public final ProxyElement source;
    public final BitmapRequest request;

    public BitmapDecoder(ProxyElement source, BitmapRequest request) {
        this.source = source;
        this.request = request;
    }

    @Override
    public int getRotation() {
        return this.request.mRotation;
    }

    @Override
    public Bitmap call() throws IOException {
        DataSource reader = this.source.reader;
        // Readers that need a Context get the target's context before they are asked for a
        // descriptor or bytes.
        if (reader instanceof ContextInitializer) {
            ((ContextInitializer)reader).initialize(this.request.source.getContext2());
        }

        Bitmap bitmap;
        BitmapFactory.Options options;
        // Flag value 1 means the reader supplies a file descriptor; any other value reads the
        // whole content into memory.
        if (reader.getFlags() == 1) {
            FileDescriptor fd = reader.getFileDescriptor();

            ImageSize dimension;
            // if the decoded size does not match, decode once more (never more than once)
            boolean mismatch = false;
            // On the first pass a width disagreement makes isSizeMismatch reset the known size and
            // return true, so the second pass starts with a bounds-only decode. On that second
            // pass mismatch is forced back to false, which caps the work at two full decodes.
            do {
                options = new BitmapFactory.Options();

                // A bounds-only decode fills outWidth and outHeight without allocating pixels; an
                // invalid result is not stored.
                if (this.isTargetUnknown()) {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFileDescriptor(fd, null, options);
                    dimension = new ImageSize(options.outWidth, options.outHeight);
                    if (dimension.isValid()) {
                        this.source.setDimensions(dimension);
                    }

                    // When request.flag is set, isTargetUnknown stays true even after setSize, so
                    // such requests close the descriptor and return null here.
                    if (this.isTargetUnknown()) {
                        try {
                            Os.close(fd);
                        } catch (ErrnoException e) {
                        }
                        return null;
                    }

                    // The same options object is reused for the real decode, so the bounds flag
                    // must be cleared first.
                    options.inJustDecodeBounds = false;
                }

                this.configureOptions(options);
                bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                if (mismatch) {
                    mismatch = false;
                } else {
                    mismatch = this.isSizeMismatch(options);
                }
            } while(mismatch);

            // The descriptor is closed after the loop whether or not a bitmap was produced; a
            // close error is ignored.
            try {
                Os.close(fd);
            } catch (ErrnoException e) {
            }
        } else {
            // The byte path decodes from an in-memory copy of the whole content and has no
            // descriptor to close.
            byte[] content = reader.readBytes();

            // if the decoded size does not match, decode once more (never more than once)
            boolean mismatch = false;
            do {
                options = new BitmapFactory.Options();

                if (this.isTargetUnknown()) {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(content, 0, content.length, options);
                    ImageSize dimension = new ImageSize(options.outWidth, options.outHeight);
                    if (dimension.isValid()) {
                        this.source.setDimensions(dimension);
                    }

                    if (this.isTargetUnknown()) {
                        // As on the descriptor path, a target whose size is still unknown gets no
                        // bitmap.
                        return null;
                    }

                    options.inJustDecodeBounds = false;
                }

                this.configureOptions(options);
                bitmap = BitmapFactory.decodeByteArray(content, 0, content.length, options);
                if (mismatch) {
                    mismatch = false;
                } else {
                    mismatch = this.isSizeMismatch(options);
                }
            } while(mismatch);
        }

        // inScaled stays true unless configureOptions saw orientation 0, so only those decodes are
        // tagged with the display density of the target's context.
        if (bitmap != null && options.inScaled) {
            bitmap.setDensity(this.request.source.getContext2().getResources().getDisplayMetrics().densityDpi);
        }

        return bitmap;
    }

    /**
     * The target counts as unknown when the request forces it through flag or when the delegate
     * has no valid size yet.
     */
    public boolean isTargetUnknown() {
        return this.request.flag || !this.source.delegate.getSize().isValid();
    }

    /**
     * Sets the config and inSampleSize from the known image size and the target view's size. For
     * any rotation other than 0 or 180, such as 90, width and height are swapped first. Example: a
     * 200x100 target and an 800x800 image give scaleWidth 0.25 and scaleHeight 0.125. Orientation
     * 2 then sizes by width with calculate(200, 800), while orientation 1 sizes by height with
     * calculate(100, 800).
     */
    public void configureOptions(BitmapFactory.Options options) {
        ImageSize size = this.source.delegate.getSize();
        options.inPreferredConfig = this.request.config;
        if (size.isValid()) {
            if (this.request.mRotation != 0.0F && this.request.mRotation != 180.0F) {
                size = new ImageSize((size).height, (size).width);
            }

            ImageTarget target = this.request.source;
            int width = target.getWidth();
            int height = target.getHeight();
            int orientation = target.getOrientation();
            // Reset first, so orientation 0 decodes at full resolution.
            options.inSampleSize = 1;
            if (orientation == 0) {
                options.inScaled = false;
                return;
            }

            // 3 selects height-based sampling and 2 width-based; orientation 3 always uses width.
            byte result = 3;
            float scaleWidth = (float) width / (float) (size).width;
            float scaleHeight = (float) height / (float) (size).height;
            if (scaleWidth > scaleHeight && orientation == 2 ||
                    scaleHeight > scaleWidth && orientation == 1 ||
                    orientation == 3) {
                result = 2;
            }

            if (result == 2) {
                SampleSizeCalculator.calculate(width, size.width, options);
            } else {
                SampleSizeCalculator.calculate(height, size.height, options);
            }
        } else {
            // Without a known size there is nothing to compare, so a fixed sample size of 4 is
            // used.
            options.inSampleSize = 4;
        }

    }

    /**
     * Only the width is checked. The decoded width is scaled back by inSampleSize and may differ
     * from the known width by up to one sample step. Known width 1001, sample 4 and outWidth 250
     * give 1000, off by 1, a match; outWidth 300 gives 1200, off by 199, a mismatch. An outWidth
     * of 0 means nothing was decoded and counts as a match.
     */
    public boolean isSizeMismatch(BitmapFactory.Options options) {
        ImageSize current = this.source.delegate.getSize();
        boolean mismatch;
        if (options.outWidth != 0) {
            mismatch = Math.abs(current.width - options.outWidth * options.inSampleSize) > options.inSampleSize;
        } else {
            mismatch = false;
        }

        if (mismatch) {
            ImageSize dimension = new ImageSize(options.outWidth * options.inSampleSize, options.outHeight * options.inSampleSize);
            Logger.getLogger("BitmapDecoder").log(Level.WARNING, "Dimension does not match decoded {0}: {1} != {2}", new Object[]{this.request, current, dimension});
            // Reset so the retry in call re-reads the bounds instead of reusing this size.
            this.source.setDimensions(ImageSize.UNKNOWN);
        }

        return mismatch;
    }
}
