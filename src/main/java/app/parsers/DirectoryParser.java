/*
 * Reads metadata from a file that starts with a fixed 15-byte header. When the header matches, a
 * big-endian block at byte 84 gives the embedded JPEG's offset and length plus a record table's
 * offset and count. The table is stepped over, the JPEG's directories are read from its offset,
 * and the JPEG offset and length are stored as tags in the first directory. If the header or the
 * block is missing, no directories are read, and after the shared reader is closed an IOException
 * is thrown.
 */
package app.parsers;

import app.media.ImageFileDirectory;
import app.media.MetadataReader;

import app.media2.ImageMetadata;
import app.media2.MetadataParser;

import app.storage.VirtualFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import static app.media.TiffTags.jpegLengthTag;
import static app.media.TiffTags.jpegOffsetTag;
import static app.media.TiffTags.dngLinearTag;
import static app.media.TiffTags.orientationTag;
import static app.media.TiffTags.dngVersionTag;
import static app.media2.BaseMetadataReader.sharedReader;

public final class DirectoryParser extends MetadataParser {

    public static final int HEADER_VERSION = 0;

    public DirectoryParser(VirtualFile source) {
        super(source);
    }

    @Override
    public final ImageMetadata parseMetadata(boolean requireMetadata) throws IOException {
        // The shared reader is used under its lock; the finally closes it even when a read throws.
        MetadataReader shared = sharedReader;
        List<ImageFileDirectory> directories = null;
        synchronized (shared) {
            try {
                shared.open(file);
                ByteBuffer buffer = shared.reader.buffer();
                if (shared.reader.ensureAvailable(15)) {
                    byte[] header = new byte[15];
                    buffer.get(header);
                    if (Arrays.equals(header, MetadataReader.DIRECTORY_HEADER)) {
                        shared.reader.seek(84L);
                        if (shared.reader.ensureAvailable(24)) {
                            // The four ints that follow are big-endian, so the buffer order is set
                            // before they are read.
                            buffer.order(ByteOrder.BIG_ENDIAN);
                            int jpegOffset = buffer.getInt();
                            int jpegLength = buffer.getInt();
                            int tableOffset = buffer.getInt();
                            int recordCount = buffer.getInt();
                            shared.reader.seek(tableOffset);
                            // step over the records of the table
                            int recordLength;
                            // Each record is a 2-byte field that is ignored, a 2-byte unsigned
                            // length, then that many bytes. i grows by bytes including the 4
                            // header bytes, not by records. For example, lengths 10 and 20 take i
                            // to 14, then to 38, and the loop stops once i reaches recordCount.
                            for (int i = 0; i < recordCount && shared.reader.ensureAvailable(4); i += recordLength) {
                                buffer.getShort();
                                recordLength = buffer.getShort() & 0xffff;
                                // A zero length, or a record longer than the available data, ends
                                // the walk early.
                                if (recordLength <= 0 || !shared.reader.ensureAvailable(recordLength)) {
                                    break;
                                }
                                buffer.position(buffer.position() + recordLength);
                                recordLength += 4;
                            }
                            shared.reader.seek(jpegOffset);
                            directories = shared.readJpegEntries();
                            // Storing the offset and length as tags lets setJpegRange read them
                            // the same way as values from a real IFD.
                            ImageFileDirectory first = directories.get(0);
                            first.putValue(jpegOffsetTag, jpegOffset);
                            first.putValue(jpegLengthTag, jpegLength);
                        }
                    }
                }
            } finally {
                shared.reader.close();
            }
        }

        // Null here means the header or the 24-byte block was missing.
        if (directories == null) {
            throw new IOException("No image directories found");
        }
        ImageFileDirectory directory = directories.get(0);

        if (!hasSource()) {
            setJpegRange(directory, jpegOffsetTag, jpegLengthTag, 0);
            readDateTime(directory);

            // The size is the embedded JPEG's (PixelXDimension/PixelYDimension or its frame).
            applyRationalTag(rotationInfo, directory, dngVersionTag, dngLinearTag);
            // Expects readJpegEntries to return at least two directories and takes the dimensions
            // from the second.
            readDimensions(directories.get(1));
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
