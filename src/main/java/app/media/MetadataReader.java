/*
 * Extracts TIFF-style image file directories from TIFF files and from JPEG streams, and reads a
 * few integers from XMP packets. open points the shared reader at a file through one reusable
 * FileBufferReader. readTiffEntries checks the byte-order header, seeks to the first directory and
 * lets readIfd walk the chain of directories. readJpegEntries instead scans JPEG markers on an
 * already opened reader; it takes directories from an Exif segment and frame dimensions from a
 * start-of-frame segment. reader and bufferedReader are instance state, so each instance handles
 * one file at a time. readTiffEntries is synchronized on the instance.
 */
package app.media;

import app.storage.VirtualFile;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import app.util.SparseArray2;

public final class MetadataReader {

    public FileBufferReader bufferedReader;
    public ByteSource reader;

    /**
     * Reads the two-byte order mark, switches the buffer to that order, checks the next short
     * against magic and returns the four-byte offset after it.
     */
    public static int readTiffOffset(int magic, ByteBuffer buffer) throws IOException {

        ByteOrder order;
        final int id = buffer.getShort();

        // Each mark is one byte repeated, so it matches whatever order the buffer had before.
        if(id == ('I' << 8 | 'I')) {
            order = ByteOrder.LITTLE_ENDIAN;
        }
        else if(id == ('M' << 8 | 'M')) {
            order = ByteOrder.BIG_ENDIAN ;
        }
        else {
            throw new IOException("Not a TIFF file");
        }

        // The buffer keeps this order after the return, so the directory reads that follow use the
        // file's byte order.
        buffer.order(order);

        if(magic != buffer.getShort()) {
            throw new IOException("Not a TIFF file");
        }

        // Example: a little-endian header of II, 42, 8 returns 8, the first directory's offset
        // from the start of the header.
        return buffer.getInt();
    }

    public static final byte[] CHUNKED_SIGNATURE = new byte[] { 'N','i','k','o','n',0x00 };

    public static final byte[] EXIF_BLOCK_SIGNATURE = new byte[] { 'O','L','Y','M','P','U','S',0x00 };

    public static final byte[] EXIF_BLOCK_ALT_SIGNATURE = new byte[] { 'O','L','Y','M','P',0x00 };

    public static final byte[] DIRECTORY_HEADER = new byte[] { 'F','U','J','I','F','I','L','M',

            'C','C','D','-','R','A','W' };

    public static final byte[] STRUCTURE_SIGNATURE = new byte[] { 'P','E','N','T','A','X',' ' };

    /**
     * Walks the namespace-aware start tags of the XMP bytes and stores the integer text of a
     * rating element and of two pixel-dimension elements in a SparseArray2. The pixel values go
     * under the same keys that readJpegEntries uses for height and width.
     */
    public static SparseArray2 parseXmp(byte[] xmp) throws IOException, XmlPullParserException {

        ByteArrayInputStream input = new ByteArrayInputStream(xmp);

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        // With a null encoding the parser detects the encoding from the document itself.
        parser.setInput(input, null);

        SparseArray2 result = new SparseArray2();

        for(int eventType = parser.next() ;
            eventType != XmlPullParser.END_DOCUMENT ;
            eventType = parser.next()) {

            if(eventType == XmlPullParser.START_TAG) {

                String name = parser.getName();

                String ns = parser.getNamespace();

                // Namespace URIs must match exactly. Elements in any other namespace are ignored.
                if("http://ns.adobe.com/xap/1.0/".equals(ns)) {
                    if("Rating".equals(name)) {
                        putXmpInt(result, TiffTags.ratingTag, parser.nextText());
                    }
                }
                else if("http://ns.adobe.com/exif/1.0/".equals(ns)) {
                    switch (name) {
                        case "PixelYDimension":
                            putXmpInt(result, TiffTags.dngLinearTag, parser.nextText());
                            break;
                        case "PixelXDimension":
                            putXmpInt(result, TiffTags.dngVersionTag, parser.nextText());
                            break;
                    }
                }

            }
        }

        return result;
    }

    public static void putXmpInt(SparseArray2 result, Short tag, String value) {

        try {
            // A value that is not an integer, such as "4.5" or null, leaves the key absent instead
            // of stopping the parse.
            result.put(tag, Integer.parseInt(value));
        } catch (NumberFormatException nfe) {
            // not a number: the tag is left out
        }

    }

    /**
     * The FileBufferReader is created once with 8192-byte blocks and reused for later files by
     * swapping its channel. The seek to 0 loads the first two blocks.
     */
    public final void open(VirtualFile file) {

        if(bufferedReader==null) {
            bufferedReader = new FileBufferReader(file, 8192);
        }
        else {
            bufferedReader.setChannel(file.openChannel());
        }
        reader = bufferedReader;

        bufferedReader.seek(0);
    }

    public final synchronized ArrayList<ImageFileDirectory> readTiffEntries(VirtualFile file, int maxCount) throws IOException {

        // Reading FIRST two byte
        // II or MM + file length
        // MetaData offset 2

        try {
            open(file);
            // The header is read straight from the buffer, which holds the start of the file after
            // open.
            int tiffOffset = readTiffOffset(42, reader.buffer());
            reader.seek(tiffOffset);
            // The origin is 0, so directory offsets in a plain TIFF are absolute, and the file
            // length bounds every directory.
            ArrayList<ImageFileDirectory> result = readIfd(0, (int) reader.length(), maxCount);
            return result;
        }
        finally {
            // The channel is closed even when parsing fails. The FileBufferReader object is kept
            // for the next open.
            reader.close();
        }

    }

    /**
     * Reads directories until maxCount is reached or the next offset is zero, negative or
     * unreachable. Offsets in the chain are relative to tiffOrigin, so origin 12 and a next offset
     * of 8 seek to 20. A maxCount of zero or less returns an empty list.
     */
    public final ArrayList<ImageFileDirectory> readIfd(int tiffOrigin, int limit, int maxCount) throws IOException {

        ArrayList<ImageFileDirectory> result = new ArrayList<>(4);

        while(result.size() < maxCount) {
            ImageFileDirectory ifd = new ImageFileDirectory(tiffOrigin);
            ifd.readSubDirectories(reader, limit);
            result.add(ifd);
            int nextOffset = ifd.nextIfdOffset;
            if(nextOffset <= 0 || !reader.seek(nextOffset + tiffOrigin)) {
                break;
            }
        }
        return result;
    }

    /**
     * Scans JPEG segments from the reader's current position, which must be the start of the file.
     * It returns null when fewer than 10 bytes are available, or when the scan ends before an
     * Exif, JFXX or frame segment fills the list.
     */
    public final ArrayList<ImageFileDirectory> readJpegEntries() throws IOException {

        ArrayList<ImageFileDirectory> ifds = null;

        ByteBuffer buffer = reader.buffer();
        // JPEG fields are big-endian. readTiffOffset may switch the order, so it is set again
        // before each marker read at the bottom of the loop.
        buffer.order(ByteOrder.BIG_ENDIAN);

        if(reader.ensureAvailable(10)) {

            int soi = buffer.getShort();

            // Markers are compared as signed shorts, so 0xFFD8 appears as -40.
            if (soi != -40) { // SOI marker 0xFFD8
                throw new IOException("Not JPEG");
            }

            int marker = buffer.getShort(); // assuming reader containing short can be read without calling ensureAvailable

            int exifBlockEnd = 0;

            ImageFileDirectory original = null;

            while (true) {

                int markerLength = buffer.getShort() & 0xFFFF;

                // The length counts its own two bytes. Example: a length of 16 read at offset 4
                // leaves the cursor at 6, and the segment ends at 6+16-2 = 20, where the next
                // marker sits.
                exifBlockEnd = (int) reader.position2() + markerLength - 2;

                if (marker == -32 || marker == -31) { // APP0 (0xFFE0) or APP1 (0xFFE1)

                    ByteBuffer buffer1 = buffer;

                    // reset rewinds to the identifier, so it is read again once
                    // ensureAvailable(14) guarantees the whole header.
                    buffer1.mark();

                    int id4 = buffer.getInt();
                    if (id4 == 0x45786966) { // "Exif"

                        buffer1.reset();

                        if (reader.ensureAvailable(14)) {
                            buffer1 = reader.buffer();
                            id4 = buffer1.getInt();
                            if (id4 != 0x45786966) {
                                throw new IOException("Expected \"Exif\"");
                            }
                            // Skips the two bytes after the identifier. base is then the absolute
                            // offset of the TIFF header that Exif offsets are measured from.
                            buffer1.position(buffer1.position() + 2);
                            int base = (int) reader.position2();
                            int offset = readTiffOffset(42, buffer1);

                            // The 8 header bytes already read are subtracted, so the skip lands on
                            // the first directory. An offset of 8 skips nothing.
                            reader.skip(offset - 8);
                            // At most two directories are read, bounded by the end of this
                            // segment.
                            ifds = readIfd(base, (int) exifBlockEnd, 2);
                        } else {
                            ifds = null;
                        }

                    }
                    else if (id4 == 0x4A465858) { // "JFXX"
                        // One byte is skipped and the next must be 16. An empty first directory is
                        // then added, followed by one that records the thumbnail's offset and
                        // length.
                        buffer.get();
                        if (buffer.get() == 16) {

                            ifds = new ArrayList<>(2);
                            ifds.add(new ImageFileDirectory(0));

                            ImageFileDirectory ifd = new ImageFileDirectory(0);
                            ifd.putValue(TiffTags.jpegOffsetTag, buffer.position());
                            ifd.putValue(TiffTags.jpegLengthTag, markerLength - buffer.position() + 8);
                            ifds.add(ifd);
                        }
                        else {
                            ifds = null;
                        }
                    }
                } else if (marker == -64 || marker == -62) { // SOF0 (0xFFC0) or SOF2 (0xFFC2)

                    // After the precision byte come height and width as unsigned shorts. They go
                    // into the first directory, created if absent, and the scan then stops.
                    reader.ensureAvailable(5);
                    buffer.get(); // sample precision
                    int height = buffer.getShort() & 0xFFFF;
                    int width = buffer.getShort() & 0xFFFF;

                    if (ifds == null) {
                        ifds = new ArrayList<>(1);
                    }

                    ImageFileDirectory main;

                    if (ifds.isEmpty()) {
                        ifds.add(main = new ImageFileDirectory(0));
                    } else {
                        main = ifds.get(0);
                    }

                    main.putValue(TiffTags.dngVersionTag, width);
                    main.putValue(TiffTags.dngLinearTag, height);
                    break;
                }

                // Once the first directory has a width and a height both between 1 and 0x1FFFF,
                // the scan stops early.
                if (ifds != null && !ifds.isEmpty()) {
                    original = ifds.get(0);
                }

                if (original != null) {
                    Number jpegWidth = original.getNumber(TiffTags.dngVersionTag);
                    if (jpegWidth != null && jpegWidth.intValue() > 0 && jpegWidth.intValue() < 0x20000) {

                        Number jpegHeight = original.getNumber(TiffTags.dngLinearTag);

                        if (jpegHeight != null && jpegHeight.intValue() > 0 && jpegHeight.intValue() < 0x20000) {
                            break;
                        }
                    }
                }

                // Otherwise the reader jumps to the end of the segment and reads the next marker.
                // A failed seek or fewer than 8 bytes ends the scan.
                if (reader.seek(exifBlockEnd) && reader.ensureAvailable(8)) {
                    buffer.order(ByteOrder.BIG_ENDIAN);
                    marker = buffer.getShort();
                } else break;
            }
        }

        return ifds;
    }
}
