/*
 * Describes an image embedded in a file by offset and length, and opens that slice as an
 * EmbeddedSource.
 */
package app.media;

import app.storage.DataSource;
import app.storage.EmbeddedSource;
import app.storage.VirtualFile;
import app.tasks.Analytics;

public class OffsetSource extends OrientedElement implements ImageReaderFactory {

    public final int offset;
    public final int length;

    public OffsetSource(int offset, int length) {
        super(ImageSize.UNKNOWN);
        this.offset = offset;
        this.length = length;
    }

    /**
     * Accepts offsets from 0 to 0xFFFFFFFF and stores them in an int. Any other offset is reported
     * through Analytics and replaced by a NullOffset.
     */
    public static OrientedElement withOffset(int length, long offset) {

        // the offset is kept as an unsigned 32-bit value
        if(offset >= 0 && offset <= 0xFFFF_FFFFL) {
            return new OffsetSource((int)offset, length);
        }
        else {
            Analytics.getInstance().report(new IllegalStateException("Invalid offset: "+offset));
            return new NullOffset();
        }
    }

    @Override
    public final DataSource create(VirtualFile file) {
        // The mask undoes the int's sign: an offset 0xFFFF0000 stored as -65536 reaches
        // EmbeddedSource as 4294901760.
        return new EmbeddedSource(file, offset & 0xFFFF_FFFFL, length);
    }

    @Override
    public final byte getOrientation() {
        return 1;
    }
}
