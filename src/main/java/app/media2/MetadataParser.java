package app.media2;

import app.media.ImageFileDirectory;
import app.media.OffsetSource;
import app.media.OrientedElement;
import app.media.StandardReaderFactory;
import app.storage.VirtualFile;

/**
 * Base of the RAW readers. The whole RAW (rawImage) is decoded by LibRaw; the JPEG preview that
 * most RAW files embed becomes rotationInfo, the picture shown, and a smaller thumbnail the source.
 */
public abstract class MetadataParser extends BaseMetadataReader {
    public final StandardReaderFactory rawImage;

    public MetadataParser(VirtualFile file) {
        this(file, new StandardReaderFactory(1));
    }

    private MetadataParser(VirtualFile file, StandardReaderFactory rawImage) {
        super(file, rawImage);
        this.rawImage = rawImage;
    }

    /**
     * Makes the embedded JPEG whose offset (plus base) and length the two tags give the picture
     * shown; nothing changes when either tag is missing.
     */
    public final void setJpegRange(ImageFileDirectory directory, Short offsetTag, Short lengthTag, int base) {
        int offset = directory.getInt(offsetTag, -1 - base) + base;
        int length = directory.getInt(lengthTag, -1);
        if (offset > 0 && length > 0) {
            rotationInfo = OffsetSource.withOffset(length, offset);
        }
    }

    /**
     * Applies the EXIF orientation (tag 0x112) to the pictures.
     */
    public void setOrientation(byte orientation) {
        rotationInfo.orientation = orientation;
        if (source instanceof OrientedElement) {
            ((OrientedElement) source).orientation = orientation;
        }
        rawImage.orientation = orientation;
    }
}
