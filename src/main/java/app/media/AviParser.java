/*
 * Reads the header of a RIFF/AVI file through RiffReader and fills a MetadataEntry with duration,
 * frame size and one entry per audio or video stream. The walk is strictly sequential: RIFF, AVI,
 * LIST hdrl and avih must come in that order, or an IOException is thrown. The main header gives
 * frame timing, the stream count and the dimensions. Each stream list is then found, its strh type
 * is checked, and its strf format is read into an AudioEntry under key 256 or a VideoEntry under
 * key 257. The reader is closed in the finally block on success and on failure.
 */
package app.media;

import app.storage.VirtualFile;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import util.RiffReader;

/*
     RIFF Offset 0
     AVI block
     LIST

 */

public final class AviParser {

    /**
     * These byte-reversed values are the forms that each tag is compared against after readInt.
     */
    public static final int riffMagic = Integer.reverseBytes(0x52494646); // WAV is RIFF too /* "RIFF" */
    public static final int aviMagic = Integer.reverseBytes(0x41564920); // "AVI " /* "AVI " */

    public static final int listMagic = Integer.reverseBytes(0x4C495354); //LIST
    public static final int hdrlMagic = Integer.reverseBytes(0x6864726C); //hdrl
    public static final int avihMagic = Integer.reverseBytes(0x61766968); //avih

    public static final int strlMagic = Integer.reverseBytes(0x7374726c); //strl
    public static final int strhMagic = Integer.reverseBytes(0x73747268); //strh
    public static final int strfMagic = Integer.reverseBytes(0x73747266); //strf

    public static final int vidsMagic = Integer.reverseBytes(0x76696473); //vids
    public static final int audsMagic = Integer.reverseBytes(0x61756473); //auds


    public final MetadataEntry parseAvi(VirtualFile input) throws IOException {

        MetadataEntry result = new MetadataEntry(5);

        FileChannel ch = input.openChannel();

        RiffReader reader = new RiffReader(ch);
        try {
        int magic = reader.readInt();
        if(magic != riffMagic) {
            throw new IOException("Not RIFF");
        }
        int length = reader.readInt();

        magic = reader.readInt();
        if(magic != aviMagic) {
            throw new IOException("Not AVI");
        }

        magic = reader.readInt();
        if(magic !=  listMagic) {
            throw new IOException("Expected LIST");
        }

        int size1 = reader.readInt();

        magic = reader.readInt();
        if(magic != hdrlMagic) {
            throw new IOException("Expected hdrl");
        }

        magic = reader.readInt(); // "avih"
        if(magic != avihMagic) {
            throw new IOException("Expected AVI Header");
        }

        size1 = reader.readInt();
        int microSecPerFrame = reader.readInt();
        reader.skip(8);
        int flags = reader.readInt();
        int totalFrames = reader.readInt();

        // totalFrames is widened before the multiply, so the product cannot overflow: 40000 µs per
        // frame times 90000 frames is 3.6e9, which gives 3600000 ms.
        long durationMs = microSecPerFrame * (long) totalFrames / 1000;
        result.put((short) 2, (int)durationMs); // duration

        // After total frames the code skips 4 bytes, reads the stream count, skips 4 more and
        // reads width and height. The final 16 bytes reach the end of the 56-byte header.
        reader.skip(4);
        int streams = reader.readInt();
        reader.skip(4);
        int videoWidth = reader.readInt();
        result.put((short) 512, videoWidth);
        int videoHeight = reader.readInt();
        result.put((short) 513, videoHeight);
        reader.skip(16);

        // i counts only strl lists. A chunk that is not a LIST throws at once.
        for(int i = 0 ; i < streams ; i++) {

            magic = reader.readInt();

            if(magic != listMagic) {
                throw new IOException("Expected LIST");
            }
            size1 = reader.readInt();
            // end is the absolute offset where this list's payload ends, taken before its
            // four-byte type. The skip at the bottom of the loop therefore lands after the whole
            // list however much of strh and strf was read.
            long end = reader.base + reader.buffer.position() + size1;

            magic = reader.readInt();
            if(magic != strlMagic) {
                if(size1 < 4) {
                    throw new IOException("Bad LIST size");
                }
                // size1 included the type just read, so 4 is taken off before skipping the rest.
                // i-- keeps the skipped list out of the stream count.
                size1 -= 4;
                reader.skip(size1); // skipping a list that is not strl
                i--;
                continue;
            }

            magic = reader.readInt();
            if(magic != strhMagic) {
                throw new IOException("Expected strh");
            }

            size1 = reader.readInt();
            int fccType = reader.readInt();
            // Only the first strh field is kept. fccType decides how strf is read below.
            reader.skip(size1 - 4);

            magic = reader.readInt();
            if(magic != strfMagic) {
                throw new IOException("Expected strf");
            }
            size1 = reader.readInt();

            if(fccType == audsMagic) {

                AudioEntry audio = new AudioEntry(5);

                // Shorts are taken straight from reader.buffer, so each one needs ensureAvailable
                // first.
                reader.ensureAvailable(2);
                ByteBuffer buffer = reader.buffer;

                short formatTag = buffer.getShort(); // audio format
                audio.put((short) 1025, formatTag);

                reader.ensureAvailable(2);
                short channels = buffer.getShort();
                audio.put((short) 769, channels); // channels

                int frequency = reader.readInt();
                audio.put((short) 770, frequency); // Frequency

                // For format tags 1 and 3, 6 bytes are skipped and the short after them is stored
                // under key 771.
                if(formatTag==1 || formatTag ==3) {
                    reader.skip(6);
                    reader.ensureAvailable(2);
                    audio.put((short) 771, buffer.getShort());
                }

                // Streams collect in a list created on first use. For example, two audio streams
                // give one list of two AudioEntry objects under key 256.
                List<AudioEntry> audios = (List<AudioEntry>) result.get((short) 256);
                if(audios == null) {
                    audios = new ArrayList<>();
                    result.put((short) 256, audios);
                }
                audios.add(audio);
            }
            else if(fccType == vidsMagic) {
                // The first 4 skipped bytes are biSize. Width and height follow, then 4 bytes of
                // planes and bit count, then the four compression bytes.
                reader.skip(4);
                VideoEntry video = new VideoEntry(4); // biSize
                int width = reader.readInt(); // biWidth
                video.put((short) 512, width);
                int height = reader.readInt(); // biHeight
                video.put((short) 513, height);

                reader.skip(4); // biPlanes, biBitCount

                byte[] code = new byte[4];

                reader.ensureAvailable(4);
                ByteBuffer buffer = reader.buffer;
                buffer.get(code); // biCompression = videoCodec

                // new String(code) decodes the four bytes with the platform's default charset.
                video.put((short) 1025, new String(code));

                List<VideoEntry> videos = (List<VideoEntry>) result.get((short) 257);
                if(videos == null) {
                    videos = new ArrayList<>();
                    result.put((short) 257, videos);
                }
                videos.add(video);

            }

            // offset is the distance from the current absolute position to end, so the next
            // iteration starts at the next chunk header.
            long offset = end - (reader.base + reader.buffer.position());
            reader.skip((int)offset);
        }

       return result;
        } finally {
            reader.close();
        }
    }
}
