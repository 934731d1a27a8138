/*
 * A video identified by its media-store id; open returns a MediaStoreImageDataSource for its
 * thumbnail, and its orientation is always 1.
 */
package app.thumbnail;

import app.media.OrientedElement;
import app.media.SourceProvider;
import app.storage.DataSource;

public final class VideoThumbnail extends OrientedElement implements SourceProvider {
    public final long videoId;

    public VideoThumbnail(long videoId) {
        this.videoId = videoId;
    }

    @Override
    public DataSource open() {
        return new MediaStoreImageDataSource(this);
    }

    @Override
    public byte getOrientation() {
        return 1;
    }
}
