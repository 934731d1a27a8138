/*
 * Reads a TIFF-structured file's first IFD chain with the shared reader, then looks in the first
 * IFD for a supplemental directory marked by a signature. If the primary signature is found, its
 * tag 8224 gives an offset into the preview range, where an extra IFD is read. Otherwise, tag 8224
 * of the alternate-signature directory is taken as a byte range that holds sub-directories. Either
 * way, at most one directory is appended at index 1. Later it supplies the JPEG range from tags
 * 257 and 258, while tag 256 of the next IFD in the chain becomes the image source.
 */
package app.parsers;

import app.media.ByteRange;
import app.media.ImageFileDirectory;
import app.media.MetadataReader;
import app.media.OffsetSource;

import app.media2.ImageMetadata;
import app.media2.MetadataParser;

import app.storage.VirtualFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import static app.media.TiffTags.imageLengthTag;
import static app.media.TiffTags.imageWidthTag;
import static app.media.TiffTags.orientationTag;
import static app.media.TiffTags.previewIfdTag;
import static app.media2.BaseMetadataReader.applyRationalTag;
import static app.media2.BaseMetadataReader.sharedReader;

public final class ExifBlockParser extends MetadataParser {

    public static final int MARKER_VERSION = 0;

    public ExifBlockParser(VirtualFile source) {
        super(source);
    }

    @Override
    public final ImageMetadata parseMetadata(boolean requireMetadata) throws IOException {
        MetadataReader shared = sharedReader;
        ArrayList<ImageFileDirectory> directories;
        synchronized (shared) {
            try {
                shared.open(file);
                ByteBuffer buffer = shared.reader.buffer();
                buffer.position(MetadataReader.readTiffOffset(20306, buffer));
                directories = shared.readIfd(0, (int) shared.reader.length(), 1);
                ImageFileDirectory directory = directories.get(0);

                ImageFileDirectory supplemental = directory.readSignatureDirectory(shared.reader, false, MetadataReader.EXIF_BLOCK_SIGNATURE, 4);
                if (supplemental == null) {
                    ImageFileDirectory definedIfd = directory.readSignatureDirectory(shared.reader, true, MetadataReader.EXIF_BLOCK_ALT_SIGNATURE, 2);
                    // A missing directory, a missing tag or a value that is not a ByteRange all
                    // leave range null, and nothing is appended.
                    Object value = definedIfd == null ? null : definedIfd.tags.get((short) 8224);
                    ByteRange range = value instanceof ByteRange ? (ByteRange) value : null;
                    if (range != null) {
                        ImageFileDirectory extraIfd = new ImageFileDirectory(definedIfd.baseOffset);
                        shared.reader.seek(range.offset);
                        // The read limit is the range end plus 4 bytes. For example, a range at
                        // 500 with length 100 reads up to 604.
                        extraIfd.readSubDirectories(shared.reader, range.offset + range.length + 4);
                        directories.add(extraIfd);
                    }
                } else {
                    // The -1 default with the > 0 test skips a missing or zero offset.
                    int offset = supplemental.getInt((short) 8224, -1);
                    if (offset > 0) {
                        ByteRange previewRange = directory.getByteRange(previewIfdTag);
                        // The offset is relative to the preview range start, and reading stops 12
                        // bytes before the range ends. For example, a range at 2000 with length
                        // 300 and offset 40 seeks to 2040 and reads up to 2288.
                        int end = previewRange.offset + previewRange.length - 12;
                        ImageFileDirectory extraIfd = new ImageFileDirectory(previewRange.offset);
                        shared.reader.seek(previewRange.offset + offset);
                        extraIfd.readIfd(shared.reader, buffer, end);
                        directories.add(extraIfd);
                    }
                }
            } finally {
                shared.reader.close();
            }
        }

        ImageFileDirectory directory = directories.get(0);

        if (!hasSource()) {
            if (directories.size() > 1) {
                ImageFileDirectory supplemental = directories.get(1);
                // Tags 257 and 258 are resolved against the supplemental IFD's base offset, so the
                // values they hold are relative to that base.
                setJpegRange(supplemental, (short) 257, (short) 258, supplemental.baseOffset);
            }
            readDateTime(directory);
            setOrientation(directory.getByte(orientationTag));
            applyRationalTag(rawImage, directory, imageWidthTag, imageLengthTag);

            // The IFD that follows the first one in the chain. Its tag 256, when it is a
            // ByteRange, becomes the image source.
            ImageFileDirectory definedIfd = directory.next;
            Object value = definedIfd == null ? null : definedIfd.tags.get((short) 256);
            ByteRange previewRange = value instanceof ByteRange ? (ByteRange) value : null;
            if (previewRange != null) {
                // withOffset takes the length first and the offset second.
                source = OffsetSource.withOffset(previewRange.length, previewRange.offset);
            }
        }

        ImageMetadata metadata = null;
        if (requireMetadata) {
            metadata = new ImageMetadata();

            metadata.populate(directory);
        }

        return metadata;
    }
}
