/*
 * Parses a file in two phases under the shared reader's lock. First it reads one directory at the
 * offset from readTiffOffset(85, buffer), then it seeks to tag 46's offset and appends the JPEG
 * entries found there. Unless hasSource is true, rotationInfo then becomes an OffsetSource built
 * from tag 46's length and offset, and the date, a rational tag, dimensions and orientation come
 * from the first three directories.
 */
package app.parsers;

import app.media.ByteRange;
import app.media.ImageFileDirectory;
import app.media.MetadataReader;
import app.media.OffsetSource;
import app.media.TiffTags;

import app.media2.BaseMetadataReader;
import app.media2.MetadataParser;
import app.media2.ImageMetadata;

import app.storage.VirtualFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class TwoPhaseSeekReader extends MetadataParser {
    public static final int NONE;

    static {
        NONE = 0;
    }

    @Override
    public final ImageMetadata parseMetadata(boolean outputWanted) throws IOException {
        MetadataReader metadataReader = BaseMetadataReader.sharedReader;
        VirtualFile file = this.file;
        ArrayList<ImageFileDirectory> primaryEntries;
        // sharedReader is one object used by every parser, so open, seek, read and close must stay
        // inside this lock; otherwise another thread could reposition the same reader.
        synchronized (metadataReader) {
            try {
                metadataReader.open(file);
                ByteBuffer buffer = metadataReader.reader.buffer();
                int startIfd = MetadataReader.readTiffOffset(85, buffer);
                buffer.position(startIfd);
                long length = metadataReader.reader.length();
                primaryEntries = metadataReader.readIfd(NONE, (int) length, 1);
                // tag 46 gives the offset of the following directories
                Object first = primaryEntries.get(NONE).tags.get((short) 46);
                // Only a ByteRange value counts: a missing tag or a value of another type both
                // raise the IOException below, and finally still closes the reader.
                ByteRange resolved = (first instanceof ByteRange) ? ((ByteRange) first) : null;
                if (resolved == null) {
                    throw new IOException("Missing directory offset tag 46");
                }
                long pos = resolved.offset;
                metadataReader.reader.seek(pos);
                List<ImageFileDirectory> jpegEntries = metadataReader.readJpegEntries();
                // The JPEG entries go after the first-phase entries, so later indexes in the list
                // reach them.
                primaryEntries.addAll(jpegEntries);
                // The signature directory is read here because the reader is still open; after
                // finally it would be closed.
                if (outputWanted) {
                    ImageFileDirectory primaryIfd = jpegEntries.get(NONE);
                    String maker = primaryIfd.getString(TiffTags.makeTag);
                    primaryIfd.readSignatureDirectory(metadataReader.reader, true, maker.getBytes(), 3);
                }
            } finally {
                metadataReader.reader.close();
            }
        }
        ArrayList<ImageFileDirectory> directories = primaryEntries;

        ImageFileDirectory first = directories.get(NONE);
        ImageFileDirectory second = directories.get(1);

        if (!hasSource()) {
            // The first phase already required tag 46 of this same directory to be a ByteRange, so
            // range is non-null here.
            Object val = first.tags.get((short) 46);
            ByteRange range = (val instanceof ByteRange) ? ((ByteRange) val) : null;
            long offset = range.offset;
            rotationInfo = OffsetSource.withOffset(range.length, offset);
            readDateTime(first);
            ImageMetadata.readIntPair(second, TiffTags.dngVersionTag, TiffTags.dngLinearTag);
            BaseMetadataReader.applyRationalTag(rotationInfo, second, TiffTags.dataFormatTag, TiffTags.extraSamplesTag);
            ImageFileDirectory entry = directories.get(2);
            readDimensions(entry);
            // Orientation comes from the second directory, not the first as in the other readers.
            setOrientation(second.getByte(TiffTags.orientationTag));
        }

        if (outputWanted) {
            ImageMetadata metadata = new ImageMetadata();
            metadata.populate(first);
            ImageFileDirectory sub = second.next;
            Short tag = TiffTags.dataFormatTag;
            ImageMetadata.readIntPair(sub, tag, tag);
            return metadata;
        }

        return null;
    }

    public TwoPhaseSeekReader(VirtualFile file) {
        super(file);
    }
}
