/*
 * Reads two top-level directories of a TIFF-structured file. The first supplies the date, the JPEG
 * range, a rational tag applied to rotationInfo and the orientation, while the second supplies
 * dimensions. Unlike ChainedSeekReader, the date is read even when hasSource is already true, and
 * no sub-directories are visited.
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

public final class SimpleSeekReader extends MetadataParser {
    public static final int NONE;

    static {
        NONE = 0;
    }

    @Override
    public final ImageMetadata parseMetadata(boolean outputWanted) throws IOException {
        VirtualFile file = this.file;
        ArrayList<ImageFileDirectory> directories = BaseMetadataReader.sharedReader.readTiffEntries(file, 2);
        ImageFileDirectory first = directories.get(NONE);
        // Runs before the hasSource check, so the date is refreshed on every call.
        readDateTime(first);
        if (!hasSource()) {
            setJpegRange(first, TiffTags.jpegOffsetTag, TiffTags.jpegLengthTag, NONE);
            Short keyA = TiffTags.dngVersionTag;
            Short keyB = TiffTags.dngLinearTag;
            BaseMetadataReader.applyRationalTag(rotationInfo, first, keyA, keyB);
            // Requires readTiffEntries to have returned at least two directories, or get(1) throws
            // IndexOutOfBoundsException.
            ImageFileDirectory second = directories.get(1);
            readDimensions(second);
            byte orientation = first.getByte(TiffTags.orientationTag);
            setOrientation(orientation);
        }
        if (outputWanted) {
            ImageMetadata metadata = new ImageMetadata();
            metadata.populate(first);
            return metadata;
        }
        return null;
    }

    public SimpleSeekReader(VirtualFile file) {
        super(file);
    }
}
