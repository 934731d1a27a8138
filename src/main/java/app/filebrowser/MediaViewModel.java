/*
 * Starts the volume's media scan on the I/O executor and registers itself as the scanner's
 * listener for the mask's types. The scanner then calls onFilesFound, onFinished or onError. Files
 * that pass the mask get their metadata and are added to the list. A lock shared with dispose
 * keeps a model disposed before registration from ever being attached.
 */
package app.filebrowser;

import app.bits.FileSystem;
import app.browser.IoExecutor;
import app.browser.MediaScanner;
import app.browser.ScanListener;
import app.logging.Log2;
import app.media.ImageUtils;
import app.media2.BaseMediaFile;
import app.media2.FileTypeRegistry;
import app.storage.VirtualFile;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * The media files of a volume whose type code is in the mask, wherever they are: the volume's
 * media scan reports the folders holding them, and their files come here with their metadata.
 */
public final class MediaViewModel extends VolumeModel implements ScanListener {
    public final byte mask;
    public MediaScanner scanner;
    private boolean disposed;

    public MediaViewModel(NexusViewerApplication app, FileSystem fileSystem, byte mask) {
        super(app, fileSystem);
        this.mask = mask;
        // Set false so the list counts as still loading until onFinished or onError calls finish.
        finished = false;
        IoExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    scanner = MediaScanner.getInstance(fileSystem);
                    // Pairs with dispose: either dispose ran first and nothing is registered, or
                    // registration happens first and dispose sees the scanner and detaches it.
                    synchronized (MediaViewModel.this) {
                        if (disposed) return;
                        scanner.setListener(MediaViewModel.this, mask);
                    }
                } catch (IOException e) {
                    // A scanner that can't be opened ends the list with an error through the same
                    // path as a failed scan.
                    onError(e);
                }
            }
        }, (byte) 32);
    }

    public final NexusViewerApplication getApp() {
        return app;
    }

    public final byte getFileTypeMask() {
        return mask;
    }

    @Override
    public final byte selectType(byte types) {
        // For example, types 0b0110 with mask 0b0011 give 0b0010.
        return (byte) (types & mask);
    }

    @Override
    public final void onFilesFound(VirtualFile[] files) {
        ArrayList found = new ArrayList();
        for (VirtualFile file : files) {
            if (file.isDirectory()) continue;
            String extension = ImageUtils.getExtension(file.getName());
            // Skips files whose extension's type code shares no bit with the mask before any
            // metadata is read.
            if ((FileTypeRegistry.typeCodeOf(extension) & mask) == 0) continue;
            try {
                BaseMediaFile media = FileTypeRegistry.createMetaFile(extension, file, app);
                if (media == null) continue;
                media.createMetadata(app);
                found.add(media);
            } catch (RuntimeException e) {
                // A file that fails is logged and left out, and the rest of the batch goes on.
                Log2.log(Level.WARNING, "MediaViewModel", file.getName(), e);
            }
        }
        // Only a non-empty batch is handed on.
        if (!found.isEmpty()) addItems(found);
    }

    @Override
    public final void onFinished() {
        finish();
    }

    @Override
    public final void onError(IOException error) {
        error("Scan Failed.", error);
        finish();
    }

    @Override
    public final void dispose() {
        super.dispose();
        MediaScanner current;
        synchronized (this) {
            disposed = true;
            current = scanner;
        }
        // Detaches only if this model is still the listener, because the scanner may by now report
        // to another one.
        if (current != null && current.listener == this) current.setListener(null, (byte) 0);
    }
}
