/*
 * Reads a Vorbis comment block from a ByteSource into an AudioEntry. The vendor string is skipped,
 * then each comment is split at its first '='. Values named TITLE, ARTIST, ALBUM and TRACKNUMBER
 * are stored under their keys. A METADATA_BLOCK_PICTURE value is recorded by its position and
 * length. Length fields are read little-endian, and the buffer's earlier byte order is restored on
 * return.
 */
package app.media;

import app.tasks.Analytics;
import audio.CoverArtEntry;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public abstract class VorbisCommentParser {

    public static final Charset utf8Charset  = Charset.forName("UTF-8");
    public static final int commentBuilderCapacity = 27;

    /**
     * Decodes len bytes at the cursor as UTF-8.
     */
    public static String readString(ByteSource r, int len) {
        byte[] x = new byte[len];
        r.ensureAvailable(len);
        ByteBuffer buffer = r.buffer();
        buffer.get(x);
        return new String(x, utf8Charset);
    }


    public static void readVorbisComments(ByteSource reader, AudioEntry entry) {

        final ByteBuffer buffer = reader.buffer();
        final ByteOrder currentOrder = buffer.order();
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // The first field is the vendor string's length. A negative value ends parsing at once.
        int len = buffer.getInt();
        if (len < 0) {
            buffer.order(currentOrder);
            return; // error
        }

        reader.skip(len);
        reader.ensureAvailable(4);
        // c is the number of comments that follow the vendor string.
        int c = buffer.getInt();

        for (int i = 0; i < c; i++) {

            if(!reader.ensureAvailable(4)) {
                break;
            }

            len = buffer.getInt();

            // With a BufferedChannelReader, a comment longer than one block fails this check and
            // ends the loop, so every comment that is parsed is fully buffered.
            if(len < 0 || !reader.ensureAvailable(len)) {
                break;
            }

            int valueLen;

            StringBuilder sb = new StringBuilder(commentBuilderCapacity);

            // the tag name ends at the first '='
            while(sb.length() < len) {

                // Each byte of the name is cast to a char on its own.
                char ch = (char) buffer.get();

                if(ch != '=') {
                    sb.append(ch);
                }
                else {
                    // len drops by one for the '=', so valueLen is what follows it. In
                    // "ARTIST=Abc", len 10 becomes 9, the name has 6 characters and valueLen is 3.
                    // A comment without '=' gives valueLen 0.
                    len--;
                    break;
                }
            }

            valueLen = len - sb.length();

            String tag = sb.toString();

            if ("TITLE".equalsIgnoreCase(tag)) {
                entry.put((short) 1, readString(reader, valueLen));
            }
            else if ("ARTIST".equalsIgnoreCase(tag)) {
                entry.put((short) 784, readString(reader, valueLen));
            }
            else if ("ALBUM".equalsIgnoreCase(tag)) {
                entry.put((short) 785, readString(reader, valueLen));
            }
            else if ("TRACKNUMBER".equalsIgnoreCase(tag)) {
                entry.setTrackNumber(readString(reader, valueLen));
            }
            else if ("METADATA_BLOCK_PICTURE".equalsIgnoreCase(tag)) {

                // The picture is not decoded. Its absolute offset goes into a CoverArtEntry, and a
                // position past Integer.MAX_VALUE becomes a reported NullOffset.
                long position = reader.position2();

                OrientedElement coverArt;

                if(position <= Integer.MAX_VALUE) {
                    coverArt = new CoverArtEntry((int)position, valueLen);
                }
                else {
                    Analytics.getInstance().report(new IllegalStateException("long offset: " + position));
                    coverArt = new NullOffset();
                }

                // It is stored directly, so a later picture comment overwrites an earlier one
                // whatever their sizes.
                entry.put((short) 1008, coverArt);

                reader.skip(valueLen);
            }
            else {
                // Unknown names are passed over by valueLen.
                reader.skip(valueLen);
            }
        }

        buffer.order(currentOrder);
    }
}
