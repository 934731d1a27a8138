/*
 * Handles GIF and WebP files, which get no parsed metadata. parseMetadata returns null, so
 * readMetadata only runs the base decode step for the size, then probes the file by its extension
 * and logs I/O failures as warnings.
 */
package app.media2;

import app.media.ImageUtils;
import app.media.StandardReaderFactory;
import app.storage.VirtualFile;

import app.logging.Log2;

import android.app.Application;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;

public final class GifWebpReader extends BaseMetadataReader {

    public static final int DEFAULT_ORIENTATION = 0;

    public GifWebpReader(VirtualFile file) {
        super(file, new StandardReaderFactory(0));
    }

    @Override
    public final MetadataResult createMetadata(Application app) {
        return readMetadata(app, false);
    }

    @Override
    public final ImageMetadata parseMetadata(boolean createMetadata) {
        return null;
    }

    @Override
    public final synchronized ImageMetadata readMetadata(Context context, boolean createMetadata) {
        // This result is always null here, because parseMetadata returns null.
        ImageMetadata entry = super.readMetadata(context, createMetadata);
        VirtualFile f = this.file;
        // Only the exact extensions "gif" and "webp" are probed; any other file returns right
        // after the base step.
        String ext = ImageUtils.getExtension(f.getName());
        if ("gif".equals(ext)) {
            HashMap fileTypes = FileTypeRegistry.extensionTypes;
            try {
                ImageUtils.hasNetscapeLoop(f);
            } catch (IOException ex) {
                Log2.log(Level.WARNING, "Checking for gif", null, ex);
            }
        } else if ("webp".equals(ext)) {
            HashMap fileTypes = FileTypeRegistry.extensionTypes;
            try {
                ImageUtils.hasRiffChunks(f);
            } catch (IOException ex) {
                Log2.log(Level.WARNING, "Checking for webp", null, ex);
            }
        }
        return entry;
    }
}
