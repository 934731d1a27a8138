/*
 * An oriented element that opens image data either from a ProviderSource given up front or from a
 * VirtualFile. kind records which constructor ran. With kind 0, each open returns the stored
 * source object itself. With kind 1, each open builds a new ProviderSource(0, file). An entry
 * built from a file starts with ImageSize.UNKNOWN.
 */
package app.media;

import app.storage.DataSource;
import app.storage.ProviderSource;
import app.storage.VirtualFile;

public final class FileSourceEntry extends OrientedElement implements SourceProvider {

    public final int kind;
    public final Object source;

    public FileSourceEntry(ImageSize size, ProviderSource source) {
        super(size);
        kind = 0;
        this.source = source;
    }

    public FileSourceEntry(VirtualFile file) {
        super(ImageSize.UNKNOWN);
        kind = 1;
        source = file;
    }

    @Override
    public final DataSource open() {
        switch (kind) {
            case 0:
                return (ProviderSource) source;
            default:
                return new ProviderSource(0, (VirtualFile) source);
        }
    }

    @Override
    public final byte getOrientation() {
        switch (kind) {
            case 0:
                return 1;
        }
        return 1;
    }
}
