/*
 * Base fragment for viewers that find their file system through the application by an "fsIndex"
 * argument and register with it as a close listener while started. onStart and onStop pair
 * addListener with removeListener. Errors hide the view via postVisibility(false) before the base
 * handler runs, and sort selections are ignored.
 */
package app.browser;

import app.bits.CloseListener;
import app.bits.FileSystem;
import app.errors.ErrorHandler;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;

public abstract class ViewerFragment<T> extends BaseMediaFragment
        implements CloseListener, SortSelectionListener, ErrorHandler {

    public final byte getFileTypeMask() {
        // Returns 0 when the argument is absent.
        return getArguments().getByte("fileTypeMask", (byte) 0);
    }

    @Override
    public final void onSortSelected(int sortMode, int attributeType) {
    }

    public void resetState() {
        postVisibility(false);
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onViewReady() {
    }

    public final FileSystem getFileSystem() {
        // With no arguments bundle, or no fsIndex in it, index 0 is used.
        int fsIndex = getArguments() != null ?
                getArguments().getInt("fsIndex", 0) : 0;
        // Needs an attached context, and the application object must be a NexusViewerApplication
        // or the cast fails.
        return ((NexusViewerApplication)
                this.getContext()
                        .getApplicationContext()).appHost.getFileSystem(fsIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        FileSystem fs = getFileSystem();
        // Without a file system nothing is registered; onClose(null) runs instead.
        if(fs == null) onClose(null);
        else fs.addListener(this);
    }

    @Override
    public final void onError(String callName, Throwable throwable) {
        postVisibility(false);
        super.onError(callName, throwable);
    }

    @Override
    public void onStop() {
        super.onStop();

        // A null file system here means there is no listener to remove.
        FileSystem fs = getFileSystem();
        if (fs != null) {
            fs.removeListener(this);
        }
    }

}
