/*
 * Supplies a video's thumbnail from the Android media store as a DataSource. initialize must run
 * first to set the ContentResolver that getFileDescriptor queries. getFileDescriptor opens a
 * thumbnail and keeps its ParcelFileDescriptor in openPfd until the next open or until readBytes
 * finishes with it. readBytes reads the whole file through that descriptor. getFlags returns 1,
 * which in BitmapDecoder selects the descriptor path.
 */
package app.thumbnail;

import app.media2.ContextInitializer;
import app.storage.DataSource;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public final class MediaStoreImageDataSource implements DataSource, ContextInitializer {
    /**
     * Only the id column is read, at column index 0.
     */
    public static final String[] PROJECTION = new String[] { MediaStore.Video.Thumbnails._ID };

    public final VideoThumbnail thumbnailKey;
    public ContentResolver resolver;
    /**
     * Holds the last opened descriptor so its FileDescriptor stays valid; closing also clears the
     * field, so a second close does nothing.
     */
    private ParcelFileDescriptor openPfd;

    public MediaStoreImageDataSource(VideoThumbnail value) {
        this.thumbnailKey = value;
    }

    @Override
    public void initialize(Context context) {
        this.resolver = context.getContentResolver();
    }

    @Override
    public byte[] readBytes() throws IOException {
        FileDescriptor fd = this.getFileDescriptor();

        try (FileInputStream fis = new FileInputStream(fd)) {
            // available() is taken as the file size; the cap 0x4000000 is 64 MiB.
            int available = fis.available();

            if (available > 0x4000000) {
                throw new IOException("File exceeds MAX size for byte[]");
            } else {
                byte[] content = new byte[available];

                // A short read and bytes left over both count as failures, so only an exact full
                // read is returned.
                if (fis.read(content) < available) {
                    throw new IOException("Read underflow");
                } else if (fis.available() > 0) {
                    throw new IOException("Read overflow");
                } else {
                    return content;
                }
            }
        } finally {
            this.closeOpenPfd();
        }
    }

    private void closeOpenPfd() {
        if (this.openPfd != null) {
            try {
                this.openPfd.close();
            } catch (IOException ignored) {
            }
            this.openPfd = null;
        }
    }

    @Override
    public byte getType() {
        return 0;
    }

    @Override
    public int getFlags() {
        return 1;
    }

    @Override
    public FileDescriptor getFileDescriptor() {
        // Any earlier descriptor is closed first, so a FileDescriptor from a previous call must
        // not be used after this one.
        ParcelFileDescriptor pfd = null;
        this.closeOpenPfd();
        try {
            long videoId = this.thumbnailKey.videoId;
            // API 29 and later ask the resolver for an image rendition of the video with a 512x512
            // size hint; older versions look up the thumbnails table by video id.
            if (Build.VERSION.SDK_INT >= 29) {
                Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                Uri uri = ContentUris.withAppendedId(baseUri, videoId);
                Bundle bundle = new Bundle(1);
                bundle.putParcelable(android.content.ContentResolver.EXTRA_SIZE, new Point(512, 512));

                AssetFileDescriptor fd = resolver.openTypedAssetFile(uri, "image/*", bundle, null);
                if(fd != null) {
                    pfd = fd.getParcelFileDescriptor();
                }
            } else {
                Uri uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
                Cursor cursor = resolver.query(uri, PROJECTION, "video_id=" + videoId, null, null);
                pfd = MediaStoreImageDataSource.openFirstFileDescriptor(cursor, this.resolver, uri);
                // When no stored thumbnail is found, the query is repeated with the blocking,
                // orig_id and group_id parameters on the thumbnails URI.
                if (pfd == null) {
                    Uri uriThumb = uri.buildUpon()
                        .appendQueryParameter("blocking", "1")
                        .appendQueryParameter("orig_id", String.valueOf(videoId))
                        .appendQueryParameter("group_id", String.valueOf(0))
                        .build();

                    cursor = resolver.query(uriThumb, PROJECTION, null, null, null);
                    pfd = MediaStoreImageDataSource.openFirstFileDescriptor(cursor, this.resolver, uri);
                }
            }

            this.openPfd = pfd;
            return pfd == null ? null : pfd.getFileDescriptor();
        } catch (Exception e) {
            // Any failure is printed and null is returned.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the first row's id and opens that thumbnail read-only. An empty cursor, an id of 0 or
     * less, or an IOException gives null. The id is appended to the given base URI, and a non-null
     * cursor is always closed.
     */
    public static ParcelFileDescriptor openFirstFileDescriptor(Cursor cursor, ContentResolver resolver, Uri uri) {
        ParcelFileDescriptor pfd = null;

        if(cursor != null) {
            try {
                long thumbnailId = 0L;
                if(cursor.moveToFirst()) {
                    thumbnailId = cursor.getLong(0);
                }

                if(thumbnailId > 0L) {
                    Uri uriThumb = ContentUris.withAppendedId(uri, thumbnailId);
                    pfd = resolver.openFileDescriptor(uriThumb,"r");
                }
            } catch (IOException ignored) {

            } finally {
                cursor.close();
            }
        }

        return pfd;
    }

    @Override
    public String toString() {
        return "MediaStoreImageDataSource: {id=" + thumbnailKey.videoId + "}";
    }
}
