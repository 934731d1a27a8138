/*
 * Shows one media entry as a thumbnail in a gallery and turns touches on it into clicks. Binding
 * stores the entry on the view and marks this holder as the gallery's selected one when the entry
 * is the pager's current file. createLoadTask builds a decode task for the entry and queues it on
 * the shared I/O pool, with priority 16 for a full-size load and 64 otherwise; scheduleLoad can
 * change that priority while the task is still queued. Errors are logged and shown in the label,
 * through a posted BackgroundTask when they arrive off the main thread.
 */
package app.browser;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.lorsalor.widget.BitmapView;

import app.logging.Log2;
import app.filebrowser.SharedModel;
import app.font.compat.TypefaceCompatHelper;
import app.image.DiskCache;
import app.decode.DecodeTask;
import app.media.ProxyElement;
import app.media2.BaseMediaFile;
import app.media2.BaseMetadataReader;
import app.media2.BitmapRequest;
import app.media2.MediaEntry;
import app.media2.MetadataParser;
import app.storage.DataSource;
import app.thumbnail.BitmapTask;
import app.thumbnail.ImageTarget;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

public final class ThumbnailViewHolder extends BitmapViewHolder implements View.OnTouchListener {

    public final GalleryAdapter host;

    public final ImageTarget thumbSize;
    public final TextView labelView;
    /**
     * Squared so it can be compared with dx² + dy² without a square root, e.g. a slop of 8 pixels
     * gives 64.
     */
    public final int touchSlopSquared;

    /**
     * A copy of the single-pointer down event being tracked for a click; each copy is recycled
     * when tracking ends.
     */
    public MotionEvent lastDownEvent;

    public ThumbnailViewHolder(View itemView, GalleryAdapter owner, ImageTarget previewSize) {
        super(itemView, (BitmapView) itemView.findViewById( R.id.image ));
        imageView.setScaleType((byte) 1);
        // Stores the holder under a keyed tag, separate from the plain tag that bind sets to the
        // entry.
        itemView.setTag(Integer.MAX_VALUE, this);
        host = owner;
        thumbSize = previewSize;
        labelView = itemView.findViewById(R.id.text);
        int slop = ViewConfiguration.get(itemView.getContext()).getScaledTouchSlop();

        touchSlopSquared = slop * slop;
    }

    /**
     * The placeholder is the gallery's icon for the entry's type code.
     */
    @Override
    public final Drawable createPlaceholder(MediaEntry file) {
        return host.thumbnails.getIcon(file.getTypeCode());
    }

    @Override
    public final ImageTarget createThumbnailSpec() {
        return thumbSize;
    }

    /**
     * Builds a descriptor for the entry's image and, when one can be made, queues a decode task on
     * the I/O pool; null is returned when no descriptor or bitmap task can be made.
     */
    @Override
    public final DecodeTask createLoadTask() {
        GalleryAdapter adapter = host;
        // A full-size load is used when this holder is the gallery's selected holder or when none
        // is selected.
        boolean fullSize = adapter.selectedHolder == this || adapter.selectedHolder == null;
        ProxyElement descriptor;
        // Entries that pass isFontCompatible are read from their raw image input; with no input
        // the descriptor is null and nothing loads.
        if (TypefaceCompatHelper.isFontCompatible(boundItem)) {
            MetadataParser file = (MetadataParser) boundItem;
            DataSource source = file.resolveInput(file.rawImage);
            descriptor = source == null ? null : new ProxyElement(file.rawImage, source);
        } else if (boundItem instanceof BaseMetadataReader) {
            BaseMetadataReader reader = (BaseMetadataReader) boundItem;
            if (fullSize) {
                DataSource source = reader.resolveInput(reader.rotationInfo);
                SharedModel model = adapter.obtainSharedModel();
                // Only a full-size load with both an input and the adapter's shared model goes
                // through a DiskCache; every other case uses the reader's plain descriptor.
                if (source == null || model == null)
                    descriptor = reader.createDescriptor(reader.rotationInfo);
                else {
                    descriptor = new ProxyElement(reader.rotationInfo, new DiskCache(reader, source));
                }
            } else {
                descriptor = reader.createDescriptor(reader.rotationInfo);
            }
        } else {
            descriptor = ((BaseMediaFile) boundItem).createDescriptor(((BaseMediaFile) boundItem).source);
        }

        if (descriptor == null)
            return null;

        int rotation = descriptor.delegate.getRotation();
        final BitmapTask task = TypefaceCompatHelper.createFontFamily(descriptor, new BitmapRequest(thumbSize, rotation, 0));

        if (task == null) {
            return null;
        } else {
            IoExecutor executor = IoExecutor.getInstance();
            // The sequence number is taken with byte 16 for full-size loads and 64 otherwise, the
            // same values scheduleLoad uses.
            long order = executor.nextSequence(fullSize ? (byte) 16 : (byte) 64);

            final DecodeTask loadTask = new DecodeTask( order, task, this);
            executor.mainIoExecutor.execute(loadTask);
            return loadTask;
        }
    }

    /**
     * Changes the priority only of a load still waiting in the pool (state 0 and successfully
     * removed); a running or finished load is left alone.
     */
    public final void scheduleLoad(boolean fullSize) {
        IoExecutor executor = IoExecutor.getInstance();
        final DecodeTask task = loadTask;
        int priority = fullSize ? 16 : 64;
        ThreadPoolExecutor threadPool = executor.mainIoExecutor;
        // Only a task that is still queued gets a new position in the queue
        if (task != null && task.state == 0 && threadPool.remove(task)) {
            // The task gets a new sequence number before it is queued again.
            task.order = executor.nextSequence((byte) priority);
            threadPool.execute(task);
        }
    }

    /**
     * The highlighted holder shows the pager's current page, so its load moves to the full-size
     * priority; the others fall back.
     */
    public final void setHighlighted(boolean highlighted) {
        scheduleLoad(highlighted);
    }

    /**
     * Off the main thread the label is not touched here: BackgroundTask type 0 calls this method
     * again on the main thread, where the label is shown.
     */
    @Override
    public final void showError(String message, Throwable error) {
        Log2.log(Level.WARNING, ThumbnailViewHolder.class.getSimpleName(), message, error);
        if (Looper.myLooper() != Looper.getMainLooper())
            labelView.post(new BackgroundTask(this, message, error, 0));
        else {
            labelView.setVisibility(View.VISIBLE);
            labelView.setText( message );
        }
    }

    /**
     * A single-pointer down starts tracking and is consumed; later events either end tracking when
     * the finger moves beyond the slop, or click the holder on an up within it.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A down with more than one pointer drops any tracked down, so no click follows.
            if (event.getPointerCount() == 1) {
                lastDownEvent = MotionEvent.obtain(event);
                return true; // Consume
            } else if (lastDownEvent != null) {
                // DOWN with multiple pointers
                // Cleanup
                lastDownEvent.recycle();
                lastDownEvent = null;
            }
        } else if (lastDownEvent != null) {
            // Distances are cut to whole pixels. With a slop of 8 (64 squared), dx 5 and dy 6 give
            // 61 and still count as a click, while dx 6 and dy 6 give 72 and cancel it.
            int dx = (int) (event.getX() - lastDownEvent.getX());
            int dy = (int) (event.getY() - lastDownEvent.getY());
            if (dy * dy + dx * dx > touchSlopSquared ) {
                // Moved...not a click event
                if (lastDownEvent != null) {
                    // Cleanup
                    lastDownEvent.recycle();
                    lastDownEvent = null;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // The click fires only on an up that stayed within the slop.
                onClick( view );
                if (lastDownEvent != null) {
                    // Cleanup
                    lastDownEvent.recycle();
                    lastDownEvent = null;
                }
            }

            // Consume all events while a down event is tracked
            return true;
        }
        // Events arriving while nothing is tracked are not consumed.
        return false;
    }

    /**
     * Binds the entry, stores it as the view's tag, and makes this the selected holder when the
     * entry is the pager's current file.
     */
    @Override
    public final void bind(Object item) {
        final MediaEntry file = (MediaEntry) item;

        super.bindItem( file );

        itemView.setTag(file);

        GalleryAdapter adapter = host;
        if (((MediaPagerFragment)adapter.host).fileModel.current == file)
            adapter.setSelectedHolder( this );

        // Set on every bind because onRecycle removes it.
        itemView.setOnTouchListener(this);
    }

    /**
     * Undoes bind: the tag and touch listener are removed, and an error label is cleared and
     * hidden.
     */
    @Override
    public final void onRecycle() {
        super.onRecycle();
        itemView.setTag(null);
        itemView.setOnTouchListener(null);
        if (labelView.getVisibility() == View.VISIBLE) {
            labelView.setText(null);
            labelView.setVisibility(View.GONE);
        }
    }
}
