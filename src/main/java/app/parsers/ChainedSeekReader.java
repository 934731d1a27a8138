/*
 * Extracts preview, date, dimension and orientation data from a TIFF-structured file by reading
 * two top-level directories through the shared reader. Unless hasSource already reports a source,
 * it takes the JPEG range from the first directory's first sub-directory, or sets rotationInfo to
 * a NullOffset when there is none. It then applies a rational tag from a second sub-directory if
 * one exists, and reads dimensions from the second top-level directory's first sub-directory. With
 * outputWanted it returns ImageMetadata populated from the first directory, otherwise null.
 */
package app.parsers;

import app.media.ImageFileDirectory;
import app.media.NullOffset;
import app.media.TiffTags;

import app.media2.BaseMetadataReader;
import app.media2.ImageMetadata;
import app.media2.MetadataParser;

import app.storage.VirtualFile;

import java.io.IOException;
import java.util.ArrayList;

public final class ChainedSeekReader extends MetadataParser {
    /**
     * Index 0, used both for list positions and as the last argument of setJpegRange.
     */
    public static final int NONE;

    static {
        NONE = 0;
    }

    @Override
    public final ImageMetadata parseMetadata(boolean outputWanted) throws IOException {
        VirtualFile file = this.file;
        ArrayList<ImageFileDirectory> directories = BaseMetadataReader.sharedReader.readTiffEntries(file, 2);
        ImageFileDirectory first = directories.get(NONE);
        ArrayList<ImageFileDirectory> links = first.subDirectories;
        if (!hasSource()) {
            readDateTime(first);
            if (links == null || links.isEmpty()) {
                rotationInfo = new NullOffset();
            } else {
                ImageFileDirectory nested = links.get(NONE);
                setJpegRange(nested, TiffTags.jpegOffsetTag, TiffTags.jpegLengthTag, NONE);
            }
            ImageMetadata.readIntPair(first, TiffTags.dngVersionTag, TiffTags.dngLinearTag);
            // The rational tag is applied only when a second sub-directory exists. Otherwise
            // rotationInfo keeps its previous value.
            if (links != null && links.size() >= 2) {
                ImageFileDirectory secondNested = links.get(1);
                Short keyA = TiffTags.imageWidthTag;
                Short keyB = TiffTags.imageLengthTag;
                BaseMetadataReader.applyRationalTag(rotationInfo, secondNested, keyA, keyB);
            }
            // Dimensions come only from the second top-level directory: with a single directory,
            // or one without sub-directories, readDimensions is skipped.
            if (directories.size() > 1) {
                ImageFileDirectory deeper = directories.get(1);
                links = deeper.subDirectories;
                if (links != null && !links.isEmpty()) {
                    ImageFileDirectory deepData = links.get(NONE);
                    readDimensions(deepData);
                }
            }
            // Orientation is always read from the first top-level directory, never from a
            // sub-directory.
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

    public ChainedSeekReader(VirtualFile file) {
        super(file);
    }
}
