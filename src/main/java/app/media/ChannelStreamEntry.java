/*
 * An oriented element that opens the given file as a ProviderSource built with 0 and that file,
 * and always reports orientation 3.
 */
package app.media;

import app.storage.DataSource;
import app.storage.ProviderSource;
import app.storage.VirtualFile;

public final class ChannelStreamEntry extends OrientedElement implements ImageReaderFactory {

    @Override
    public final DataSource create(VirtualFile file) {
        return new ProviderSource(0, file);
    }

    @Override
    public final byte getOrientation() {
        return 3;
    }
}
