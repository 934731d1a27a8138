/*
 * Reads a TIFF-structured file with the shared reader. It reads the first IFD chain, then checks
 * whether the vendor-data tag holds a byte range that starts with the structure signature; if so,
 * a vendor IFD is read from 10 bytes into that range and appended at index 1. When no source is
 * set, the first IFD's first two sub-IFDs supply the rawImage size, the strip-based JPEG range and
 * the rotationInfo size. The vendor IFD, when present, gives a source range from tags 4 and 3 and
 * source dimensions from tag 2.
 */
package app.parsers;

import app.media.ImageFileDirectory;
import app.media.ImageSize;
import app.media.MetadataReader;
import app.media.OffsetSource;
import app.media.ByteRange;

import app.media2.ImageMetadata;
import app.media2.MetadataParser;

import app.storage.VirtualFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import static app.media.TiffTags.imageLengthTag;
import static app.media.TiffTags.imageWidthTag;
import static app.media.TiffTags.orientationTag;
import static app.media.TiffTags.stripByteCountsTag;
import static app.media.TiffTags.stripOffsetsTag;
import static app.media.TiffTags.vendorDataTag;
import static app.media2.BaseMetadataReader.applyRationalTag;
import static app.media2.BaseMetadataReader.sharedReader;

public final class IsoStructureReader extends MetadataParser {
    public IsoStructureReader(VirtualFile source) {
        super(source);
    }

    public static final int FORMAT_VERSION = 0;

    @Override
    public final ImageMetadata parseMetadata(boolean requireMetadata) throws IOException {
        MetadataReader shared = sharedReader;
        ArrayList<ImageFileDirectory> directories;
        synchronized (shared) {
            try {
                shared.open(file);
                ByteBuffer buffer = shared.reader.buffer();
                int firstOffset = MetadataReader.readTiffOffset(42, buffer);
                // Here the first IFD offset is applied by seeking the reader, not by setting the
                // buffer position.
                shared.reader.seek(firstOffset);
                directories = shared.readIfd(0, (int) shared.reader.length(), 1);
                Object vendorData = directories.get(0).tags.get(vendorDataTag);
                ByteRange range = vendorData instanceof ByteRange ? (ByteRange) vendorData : null;
                if (range != null) {
                    shared.reader.seek(range.offset);
                    byte[] signature = new byte[7];
                    buffer.get(signature);
                    if (Arrays.equals(signature, MetadataReader.STRUCTURE_SIGNATURE)) {
                        // the directory entries start 10 bytes into the block
                        shared.reader.seek(range.offset + 10);
                        // The IFD's base is the range start, so its offsets resolve against the
                        // vendor block; reading stops at the range end.
                        ImageFileDirectory vendorIfd = new ImageFileDirectory(range.offset);
                        vendorIfd.readIfd(shared.reader, buffer, range.offset + range.length);
                        directories.add(vendorIfd);
                    }
                }
            } finally {
                shared.reader.close();
            }
        }

        ImageFileDirectory directory = directories.get(0);
        // Requires at least one sub-IFD here, and a second one when no source is set, because get
        // throws otherwise.
        ImageFileDirectory previewIfd = directory.subDirectories.get(0);

        if (!hasSource()) {
            ImageFileDirectory mainIfd = directory.subDirectories.get(1);
            setJpegRange(mainIfd, stripOffsetsTag, stripByteCountsTag, 0);
            readDateTime(directory);
            applyRationalTag(rotationInfo, mainIfd, imageWidthTag, imageLengthTag);
            applyRationalTag(rawImage, previewIfd, imageWidthTag, imageLengthTag);

            if (directories.size() > 1) {
                ImageFileDirectory rawIfd = directories.get(1);
                int base = rawIfd.baseOffset;
                // Tag 4 is an offset relative to base. The default -1 - base turns a missing tag
                // into -1, which the > 0 test rejects. For example, base 3000 and a tag value of
                // 200 give 3200.
                int offset = rawIfd.getInt((short) 4, -1 - base) + base;
                int size = rawIfd.getInt((short) 3, -1);

                if (offset > 0 && size > 0) {
                    source = OffsetSource.withOffset(size, offset);
                }

                // Tag 2 may hold a single value or an array. A single value is wrapped, so it
                // never reaches setDimensions, which needs at least two numbers for width and
                // height.
                Object imageSize = rawIfd.tags.get((short) 2);
                Object[] dimensions = imageSize instanceof Object[] ? (Object[]) imageSize
                        : imageSize == null ? null : new Object[] {imageSize};
                if (source != null && dimensions != null && dimensions.length > 1) {
                    source.setDimensions(new ImageSize(((Number) dimensions[0]).intValue(), ((Number) dimensions[1]).intValue()));
                }
            }
            setOrientation(directory.getByte(orientationTag));
        }

        ImageMetadata metadata = null;
        if (requireMetadata) {
            metadata = new ImageMetadata();
            metadata.populate(directory);
        }

        return metadata;
    }
}
