/*
 * Binds a media entry to a BitmapView. It shows a placeholder at once, then starts or reuses a
 * decode task and displays the decoded bitmap, or a tinted placeholder when decoding gave no
 * usable bitmap. When the view has no width yet, decoding waits: the holder registers itself as a
 * layout listener and repeats the same start step once the target reports a positive width.
 * Subclasses supply the placeholder and the decode task. onRecycle drops the bound item, target,
 * listener and queued task so that a later bind starts fresh.
 */
package app.browser;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lorsalor.widget.BitmapView;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.decode.DecodeCallback;
import app.decode.DecodeTask;
import app.view.Describable;
import app.media2.BaseMediaFile;
import app.media2.MediaEntry;
import app.page.ListPage;
import app.thumbnail.ImageSource;
import app.thumbnail.ImageTarget;

public abstract class BitmapViewHolder extends ItemViewHolder2 implements View.OnLayoutChangeListener, DecodeCallback, ListPage {
    public final BitmapView imageView;
    /**
     * Decode size, rebuilt from imageView on every bind of a media file; a width that is not
     * positive means the decode has to wait for layout.
     */
    public ImageTarget target;
    /**
     * Task made by createLoadTask. A task that is still held is shown instead of being created
     * again, and onRecycle removes it from IoExecutor.
     */
    public DecodeTask loadTask;
    /**
     * Entry currently shown. bindItem compares it by reference, and it is set only for
     * BaseMediaFile entries, so other entries leave it null.
     */
    public BaseMediaFile boundItem;

    /**
     * Create ViewHolder and wrap view
     *
     * @param view View to manipulate
     */
    public BitmapViewHolder(View view, BitmapView imageView) {
        super(view);
        this.imageView = imageView;
    }

    public void bindItem(MediaEntry element) {
        // The same instance as the last bound media file is already shown or loading, so nothing
        // is reset or reloaded.
        if (element == boundItem) {
            // Avoid redundant load
            return;
        }

        // Reset first so that a task, target or layout listener left from the previous entry
        // cannot deliver into this view.
        onRecycle();
        imageView.setContentDescription(element.file.getName());
        imageView.setImageDrawable(createPlaceholder(element));
        // Entries other than BaseMediaFile keep only the placeholder and get no decode.
        if (!(element instanceof BaseMediaFile)) {
            return;
        }

        boundItem = (BaseMediaFile) element;
        target = createThumbnailSpec();
        // Start step: with a usable width, create a task if none is held; otherwise show the held
        // task when its state has bit 4 set or its low two bits equal 1, e.g. state 5 or 1 is
        // shown and state 2 is not.
        if (target.getWidth() > 0) {
            if (loadTask == null) {
                loadTask = createLoadTask();
            } else {
                int state = loadTask.state;
                if ((state & 4) == 4
                        || (state & 3) == 1) {
                    showDecoded(loadTask);
                }
            }
        } else {
            // No width yet, so onLayoutChange repeats the start step after layout; onRecycle
            // removes this listener again.
            imageView.addOnLayoutChangeListener(this);
        }
    }

    /**
     * Builds the decode target from the view and its current scale type; it is public and not
     * final, so subclasses can return another spec.
     */
    public ImageTarget createThumbnailSpec() {
        BitmapView imageView = this.imageView;
        return new ImageSource(imageView, imageView.getScaleType());
    }

    /**
     * Reads a task's outcome: a stored error is rethrown into one logging path, an
     * InterruptedException is ignored, and a null or recycled bitmap counts as no result.
     */
    public final void showDecoded(DecodeTask t) {
        Bitmap result = null;
        try {
            try {
                if (t.error != null) {
                    throw t.error;
                }
                result = (Bitmap) t.result;
                // A recycled bitmap can no longer be drawn, so it falls through to the placeholder
                // branch.
                if (result == null || result.isRecycled()) {
                    result = null;
                }
            } catch (InterruptedException ignore) {
            }
        } catch (Exception error) {
            Logger.getLogger("BitmapViewHolder").log(Level.WARNING, "DecodeFailed", error.getCause());
        }

        if (result != null) {
            Callable callable = t.callable;
            // Rotation defaults to zero unless the task's callable reports one through
            // Describable.
            int orientation = 0;
            if (callable instanceof Describable) {
                orientation = ((Describable) callable).getRotation();
            }
            showBitmap(result, orientation);
        } else {
            Drawable placeHolder = createPlaceholder(boundItem);
            // Tint a new drawable from the placeholder's constant state so the view shows that no
            // bitmap was decoded.
            placeHolder = placeHolder.getConstantState().newDrawable();
            placeHolder.setColorFilter(new PorterDuffColorFilter(Integer.MAX_VALUE, PorterDuff.Mode.SRC_ATOP));
            imageView.setImageDrawable(placeHolder);
        }
    }

    public void showBitmap(Bitmap bitmap, int reportedOrientation) {
        imageView.setBitmap(bitmap, reportedOrientation);
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Runs on every layout pass while registered, but acts only once the target has a positive
        // width; it then unregisters and runs the same start step as bindItem.
        if (target.getWidth() > 0) {
            // Dimensions for decode are now valid
            imageView.removeOnLayoutChangeListener(this);
            if (loadTask == null) {
                loadTask = createLoadTask();
            } else {
                int state = loadTask.state;
                if ((state & 4) == 4
                        || (state & 3) == 1) {
                    showDecoded(loadTask);
                }
            }
        }
    }

    @Override
    public void bind(Object item) {
        bindItem((MediaEntry) item);
    }

    @Override
    public void onRecycle() {
        // Only a holder with a bound media file has anything to release, so recycling an empty
        // holder does nothing.
        if (boundItem != null) {
            boundItem = null;
            target = null;
            imageView.removeOnLayoutChangeListener(this);
            if (loadTask != null) {
                IoExecutor threads = IoExecutor.getInstance();
                // Drop the task from the IoExecutor queue so it is not run for an item this holder
                // no longer shows.
                threads.remove(loadTask);
                loadTask = null;
                imageView.clearImage();
            }
        }
    }

    /**
     * Used before decoding and again by showDecoded with boundItem when no bitmap is available.
     */
    public abstract Drawable createPlaceholder(MediaEntry file);

    /**
     * Called only when no task is held and the target already has a positive width.
     */
    public abstract DecodeTask createLoadTask();
}
