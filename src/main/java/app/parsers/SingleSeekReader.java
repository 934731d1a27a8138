/*
 * Reads three top-level directories of a TIFF-structured file. The JPEG range comes from the
 * third, date and orientation from the first, and dimensions from the second. A rational tag keyed
 * by image width and length is applied to rotationInfo from the first. All of this is skipped when
 * hasSource is true; with outputWanted the first directory populates the returned ImageMetadata.
 */
package app.parsers;

import app.media.ImageFileDirectory;
import app.media.TiffTags;

import app.media2.BaseMetadataReader;
import app.media2.ImageMetadata;
import app.media2.MetadataParser;

import app.storage.VirtualFile;

import java.io.IOException;
import java.util.ArrayList;

public final class SingleSeekReader extends MetadataParser {
    public static final int NONE;

    static {
        NONE = 0;
    }

    @Override
    public final ImageMetadata parseMetadata(boolean outputWanted) throws IOException {
        VirtualFile file = this.file;
        ArrayList<ImageFileDirectory> directories = BaseMetadataReader.sharedReader.readTiffEntries(file, 3);
        ImageFileDirectory first = directories.get(NONE);
        // Index 2, the third directory in reading order, so fewer than three directories make get
        // throw.
        ImageFileDirectory thirdFromEnd = directories.get(2);
        if (!hasSource()) {
            setJpegRange(thirdFromEnd, TiffTags.jpegOffsetTag, TiffTags.jpegLengthTag, NONE);
            readDateTime(first);
            ImageFileDirectory second = directories.get(1);
            readDimensions(second);
            byte orientation = first.getByte(TiffTags.orientationTag);
            setOrientation(orientation);
            Short keyA = TiffTags.imageWidthTag;
            Short keyB = TiffTags.imageLengthTag;
            ImageMetadata.readIntPair(thirdFromEnd, keyA, keyB);
            BaseMetadataReader.applyRationalTag(rotationInfo, first, keyA, keyB);
        }
        if (outputWanted) {
            ImageMetadata metadata = new ImageMetadata();
            metadata.populate(first);
            return metadata;
        }
        return null;
    }

    public SingleSeekReader(VirtualFile file) {
        super(file);
    }
}
