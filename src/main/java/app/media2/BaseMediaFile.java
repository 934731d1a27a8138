/*
 * Wraps a VirtualFile as a media entry whose optional ImageElement source can be turned into a
 * ProxyElement. resolveInput opens a DataSource from an element, and createDescriptor wraps that
 * reader or falls back to ProxyElement.DEFAULT. A static helper looks up a file's MediaStore row
 * id by its path.
 */
package app.media2;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.media.ImageElement;
import app.media.ImageReaderFactory;
import app.media.ProxyElement;
import app.media.SizeProvider;
import app.media.SourceProvider;
import app.storage.DataSource;
import app.storage.VirtualFile;

import java.io.File;
import java.text.DateFormat;

public abstract class BaseMediaFile extends MediaEntry implements SizeProvider {

    public static final String[] PROJECTION = {"_id"};

    static {
        DateFormat.getDateInstance();
        new File("MediaStore");
    }

    public ImageElement source;

    public BaseMediaFile(VirtualFile file) {
        super(file);
    }

    /**
     * Searches the external video collection for a row whose _data column equals the absolute
     * path, and returns the _id of the first match. It returns Long.MIN_VALUE when the resolver
     * gives no cursor or no row matches.
     */
    public static long queryMediaStoreId(File sourceFile, Context context) {
        Uri fileContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(fileContentUri, PROJECTION, "_data=?", new String[]{sourceFile.getAbsolutePath()}, null);
        long id = Long.MIN_VALUE;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The only projected column is _id
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    public abstract MetadataResult createMetadata(Application app);

    @Override
    public boolean equals(Object o) {
        return o instanceof BaseMediaFile && super.equals(o);
    }

    @Override
    public final String toString() {
        return file.toString();
    }

    public ProxyElement getDescriptor() {
        return createDescriptor(source);
    }

    /**
     * A SourceProvider is checked first and opens itself; an ImageReaderFactory instead builds a
     * reader for this file. A null element, or any other element type, yields null.
     */
    public final DataSource resolveInput(ImageElement ie) {
        DataSource reader = null;
        if (ie instanceof SourceProvider) {
            reader = ((SourceProvider) ie).open();
        } else if (ie instanceof ImageReaderFactory) {
            reader = ((ImageReaderFactory) ie).create(file);
        }
        return reader;
    }

    /**
     * A null reader maps to the shared ProxyElement.DEFAULT, so this method returns a ProxyElement
     * in every case.
     */
    public ProxyElement createDescriptor(ImageElement ie) {
        DataSource reader = resolveInput(ie);
        if (reader == null) {
            return ProxyElement.DEFAULT;
        } else {
            return new ProxyElement(ie, reader);
        }
    }

    public final boolean hasSource() {
        return this.source != null;
    }
}
