/*
 * Loads a volume's directory listing through VolumeModel and can narrow the delivered items to one
 * media type. The constructor starts at the root directory and queues a ScanTask. setFile cancels
 * any running DirectoryScanTask, resets the list and queues a scan of the new directory, keeping
 * that task in pendingTask so cancel can flag it. selectType maps a type bit to the class stored
 * in filterType, and createSink then wraps the downstream sink in a FilteredSink that tests that
 * type, joined with any active filter. dispose stops work and removes the listener handle from the
 * shared TreePath.
 */
package app.filebrowser;

import app.media2.AudioCoverFile;
import app.media2.BaseMetadataReader;
import app.media2.MediaFile;

import app.bits.FileSystem;

import app.browser.IoExecutor;

import app.ntfs.TreePath;

import app.storage.VirtualFile;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import errors.ErrorSink;

import tasks.ScanTask;

import app.text.ErrorMessages;

import app.common.ItemFilter;

import filters.TypeFilter;

import parsing.Parser;

import java.util.Collections;

public final class FileInfoLoader extends VolumeModel implements ErrorSink {
    public final ListenerHandle listener = new ListenerHandle();
    /**
     * Scan queued by setFile; cancel flags it and clears this field.
     */
    public DirectoryScanTask pendingTask;
    public VirtualFile currentFile;
    /**
     * Class that listed items must match; null means createSink adds no type filter.
     */
    public Class filterType;
    public MetadataLoadTask metadataLoader;

    public FileInfoLoader(NexusViewerApplication app, FileSystem reader) {
        super(app, reader);
        currentFile = reader.getRootDirectory();

        IoExecutor.getInstance().submit(new ScanTask(reader, this), (byte) 32);
    }

    @Override
    public final ResultSink createSink(ResultSink target) {
        if (filterType == null) return super.createSink(target);
        // The type filter goes on the left of the Parser node and the active filter on the right.
        ItemFilter filter = new TypeFilter(6, filterType);
        if (this.filter != null) {
            // combine the type filter with the active filter
            Parser combined = new Parser(17, false);
            combined.left = filter;
            combined.right = this.filter;
            filter = combined;
        }
        return new FilteredSink(filter, target);
    }

    @Override
    public final byte selectType(byte oldType) {
        // Bits are tested in the order 1, 2, 4 and the first set one wins: for oldType 6, bit 1 is
        // clear and bit 2 is set, so MediaFile is chosen and 2 is returned.
        if ((oldType & 0b0001) == 0b0001) {
            setFilterType(BaseMetadataReader.class);
            return 1;
        }
        else if ((oldType & 0b0010) == 0b0010) {
            setFilterType(MediaFile.class);
            return 2;
        }
        else if ((oldType & 0b0100) == 0b0100) {
            setFilterType(AudioCoverFile.class);
            return 4;
        }
        else {
            // A value with none of the three low bits set, such as 0 or 8, reaches this line and
            // throws.
            throw new UnsupportedOperationException(ErrorMessages.format(oldType, "Type not supported: "));
        }
    }

    /**
     * The type codes whose metadata the loader reads: images, videos and audio.
     */
    public final byte getLoadOptions() {
        // Seven is 1 | 2 | 4, the three bits that selectType accepts.
        return 7;
    }

    public final void setFile(VirtualFile file) {
        final boolean reset = file == null;
        // Cancelling first leaves at most one scan from this method pending, because pendingTask
        // is replaced below.
        cancel();

        // A null file leaves an empty, finished list; any other file clears the items before its
        // scan is queued.
        if (reset) {
            setItems(Collections.EMPTY_LIST);
            finish();
        }
        else {
            clear();
        }

        if (reset) {
            if (this.current != null) this.current = null;
        } else {
            this.current = null;
        }

        if (file != null) {
            IoExecutor.getInstance().submit(pendingTask = new DirectoryScanTask(this, file), (byte) 32);
        }
    }

    public final void setFilterType(Class type) {
        if (filterType != type) {
            filterType = type;

            ResultSink target = this.target;
            // Unwraps an existing FilteredSink so that setListener gets the plain downstream sink
            // and not one still filtered by the old type.
            if (target instanceof FilteredSink) target = ((FilteredSink) target).sink;
            setListener(target);

            // Drops the current selection when it is not an instance of the new type.
            if (type != null && current != null && !type.isAssignableFrom(current.getClass())) {
                if (this.current != null) this.current = null;
            }
        }
    }

    @Override
    public final boolean cancel() {
        if (pendingTask != null) {
            pendingTask.cancelled = true;
            pendingTask = null;

            return true;
        }

        return false;
    }

    @Override
    public final void dispose() {
        target = null;
        cancel();
        clear();
        current = null;

        TreePath tree = TreePath.getInstance();
        // The shared TreePath's listener collection is changed while holding that instance's
        // monitor.
        synchronized (tree) {
            tree.listeners.remove(listener);
        }
    }
}
