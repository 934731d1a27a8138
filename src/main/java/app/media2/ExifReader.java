/*
 * Reads JPEG metadata through the shared MetadataReader. The first directory gives the size, date,
 * rating and orientation, and a second directory, if present, gives an embedded JPEG as the
 * source. An ImageMetadata is built only when the caller asks for one.
 */
package app.media2;

import app.media.ImageFileDirectory;
import app.media.OrientedElement;
import app.media.TiffTags;
import app.storage.VirtualFile;

import app.util.SparseArray2;

import java.io.IOException;
import java.util.List;

public final class ExifReader extends BaseMetadataReader {

    public static final int DEFAULT_ORIENTATION = 0;

    public byte orientation;

    public ExifReader(VirtualFile file, OrientedElement orientedElement) {
        super(file, orientedElement);
    }

    @Override
    public final byte getOrientation() {
        return orientation;
    }

    @Override
    public final ImageMetadata parseMetadata(boolean createMetadata) throws IOException {
        // The static reader stays locked for open, read and close so that concurrent instances
        // can't interleave on it. It is closed even when reading throws.
        List<ImageFileDirectory> entries = null;
        synchronized (sharedReader) {
            sharedReader.open(file);
            try {
                entries = sharedReader.readJpegEntries();
            } finally {
                sharedReader.reader.close();
            }
        }
        // Fields are filled only while no source is set. Once readDimensions has set a source,
        // later calls skip this block. entries.get(0) expects at least one directory.
        if (entries != null && !hasSource()) {
            ImageFileDirectory main = entries.get(0);
            applyRationalTag(rotationInfo, main, TiffTags.dngVersionTag, TiffTags.dngLinearTag);

            readDateTime(main);

            // The rating tag value is passed through setPriority, so getOrientation returns it.
            Number number = main.getNumber(TiffTags.ratingTag);
            if (number != null) {
                setPriority(number.byteValue());
            }
            if (entries.size() > 1) {
                ImageFileDirectory thumbnail = entries.get(1);
                readDimensions(thumbnail);
            }
            Short tag = TiffTags.orientationTag;
            SparseArray2 tags = main.tags;
            // Pending removals are compacted before indexOfKey so the lookup sees only live keys.
            if (tags.garbage) {
                tags.gc();
            }
            if (tags.indexOfKey(tag) >= 0) {
                byte orientationType = main.getByte(tag);
                if (this.source instanceof OrientedElement) {
                    ((OrientedElement) this.source).orientation = orientationType;
                }
                rotationInfo.orientation = orientationType;
            }
        }
        if (!createMetadata || entries == null) {
            return null;
        }
        ImageMetadata metadata = new ImageMetadata();
        ImageFileDirectory main = entries.get(0);
        metadata.populate(main);
        ImageMetadata.readIntPair(main, TiffTags.dngVersionTag, TiffTags.dngLinearTag);
        return metadata;
    }

    @Override
    public final void setPriority(byte type) {
        this.orientation = type;
    }
}
