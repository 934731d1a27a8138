/*
 * Reads audio metadata into an AudioEntry. extractPayload walks Ogg pages to the comment packet,
 * parseFlacMetadata walks FLAC metadata blocks for stream info, comments and pictures, and
 * saveAlbumArt looks beside the file for a cover image named from a GUID. Durations come out in
 * milliseconds as total samples times 1000 over the sample rate. Both readers close their scanner
 * or reader on a normal return, and on any failure they close it first and then rethrow.
 */
package app.media;

import app.io.ByteBufferReader;
import app.storage.VirtualFile;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public abstract class MediaFiles {
    public static final int[] sampleRates = {44100, 48000, 32000};

    public static final short[] layer1Bitrates = {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448};
    public static final short[] layer2Bitrates = {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384};
    public static final short[] layer3Bitrates = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    public static final short[] bitrates2x3 = {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256};
    public static final short[] lsfBitrates = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    public static final byte[] collectionIdTag = {87, 77, 47, 87, 77, 67, 111, 108, 108, 101, 99, 116, 105, 111, 110, 73, 68};
    public static final String[] artworkFileNames = {"Large.jpg", "Small.jpg"};

    // Copies the packet at the given index, placed after the already written content of previous if there is one.
    public static ByteBuffer appendBuffer(ArrayList packets, int index, ByteBuffer previous) {
        ByteBuffer packet = (ByteBuffer) packets.get(index);
        ByteBuffer combined;
        if (previous == null) {
            combined = ByteBuffer.allocate(packet.remaining());
        } else {
            // The size uses previous.limit() before flipping, which matches the written bytes when
            // previous came full from an earlier call: 10 bytes plus a packet with 6 remaining
            // gives 16.
            combined = ByteBuffer.allocate(previous.limit() + packet.remaining());
            ((Buffer) previous).flip();
            combined.put(previous);
        }
        // The result is returned unflipped with its position at its end, which is the state the
        // flip above expects on the next call.
        combined.put(packet);
        return combined;
    }

    public static ByteBuffer extractPayload(VirtualFile file, AudioEntry entry) throws IOException {
        OggPageScanner scanner = null;
        ByteBuffer payload = null;
        try {
            scanner = new OggPageScanner(file);
            // This value is used when no identification packet appears before the comment packet.
            int sampleRate = 44100;
            pages:
            while (true) {
                ChainedBitmap page = scanner.readPage(false);
                if (page == null) {
                    break;
                }
                ArrayList packets = (ArrayList) page.next;
                for (int index = 0; index < packets.size(); index++) {
                    ByteBuffer packet = (ByteBuffer) packets.get(index);
                    // The first byte of each packet selects the case. Values 0, 2 and negative
                    // values (bytes from 0x80 up) fall through to the next packet, and anything
                    // above 3 ends the scan with a null result.
                    byte packetType = packet.get();
                    if (packetType == 1) {
                        // identification header: the sample rate follows the signature, version and channel count
                        packet.order(ByteOrder.LITTLE_ENDIAN);
                        ((Buffer) packet).position(packet.position() + 11);
                        sampleRate = packet.getInt();
                    } else if (packetType == 3) {
                        // Skips the six bytes after the type byte so the copy made next starts at
                        // the comment data.
                        packet.getInt();
                        packet.getShort();
                        ByteBuffer buffer = appendBuffer(packets, index, null);
                        // the comment packet continues on the following pages
                        while (page.bits == -1L) {
                            // Each following page is read with true, and only its first packet is
                            // appended.
                            page = scanner.readPage(true);
                            buffer = appendBuffer((ArrayList) page.next, 0, buffer);
                        }
                        ((Buffer) buffer).flip();
                        // With a null entry the packet is still returned, but comments and
                        // duration are not read.
                        if (entry != null) {
                            VorbisCommentParser.readVorbisComments(new ByteBufferReader(buffer, 5, false), entry);
                            ChainedBitmap lastPage = scanner.findLastPage();
                            if (lastPage != null) {
                                // lastPage.bits is used as a sample count: 441000 at 44100 gives
                                // 10000 ms.
                                entry.setDuration((int) (lastPage.bits * 1000L / sampleRate));
                            }
                        }
                        payload = buffer;
                        break pages;
                    } else if (packetType > 3) {
                        break pages;
                    }
                }
            }
        } catch (Throwable e) {
            // A null scanner means its constructor threw, so there is nothing to close.
            if (scanner != null) {
                scanner.close();
            }
            throw e;
        }
        scanner.close();
        // The result is null when the pages end, or a packet type above 3 appears, before any
        // comment packet.
        return payload;
    }

    public static void parseFlacMetadata(VirtualFile file, AudioEntry entry) throws IOException {
        BufferedChannelReader reader = null;
        try {
            reader = new FileBufferReader(file, 512);
            reader.seek(0L);
            // A file shorter than four bytes is left unread without an error.
            if (reader.ensureAvailable(4)) {
                ByteBuffer buffer = reader.buffer;
                // "fLaC" stream marker
                if (buffer.getInt() != 1716281667) {
                    throw new IOException("Not FLAC File");
                }
                while (reader.ensureAvailable(4)) {
                    int header = buffer.getInt();
                    // A header with the top bit set, or an all-zero header, ends the walk before
                    // that block is handled; for any other header, blockType is at most 127.
                    if (header <= 0) {
                        break;
                    }
                    int blockType = header >> 24;
                    long blockStart = reader.position2();
                    int blockLength = header & 0xffffff;
                    if (blockType != 0) {
                        if (blockType != 4) {
                            if (blockType == 6) {
                                // picture block: only image MIME types are recorded
                                reader.ensureAvailable(8);
                                buffer.getInt();
                                int mimeLength = buffer.getInt();
                                // The name must fit inside the block after its two leading ints,
                                // which keeps the following reads within the block.
                                if (mimeLength >= 0 && mimeLength <= blockLength - 8 && reader.ensureAvailable(mimeLength + 4)) {
                                    byte[] mimeBytes = new byte[mimeLength];
                                    buffer.get(mimeBytes);
                                    String mimeType = new String(mimeBytes, VorbisCommentParser.utf8Charset).toUpperCase();
                                    if ((mimeType.endsWith("JPEG") || mimeType.endsWith("JPG") || mimeType.endsWith("PNG") || mimeType.endsWith("WEBP"))
                                            && reader.ensureAvailable(4)) {
                                        int descriptionLength = buffer.getInt();
                                        // The extra 16 bytes cover the four ints between the
                                        // description and the picture data length.
                                        int skipLength = descriptionLength + 16;
                                        if (descriptionLength >= 0 && descriptionLength <= blockLength
                                                && reader.ensureAvailable(descriptionLength + 20)) {
                                            reader.skip(skipLength);
                                            // Stores the picture data length together with
                                            // reader.position2(), taken once that length has been
                                            // read.
                                            entry.put((short) 1008, OffsetSource.withOffset(buffer.getInt(), reader.position2()));
                                        }
                                    }
                                }
                            }
                        } else {
                            // vorbis comment block
                            reader.ensureAvailable(4);
                            VorbisCommentParser.readVorbisComments(reader, entry);
                        }
                    } else {
                        // stream info block: 20-bit sample rate followed by a 36-bit total sample count
                        reader.ensureAvailable(18);
                        // Skips the minimum and maximum block and frame sizes (2, 2, 3 and 3
                        // bytes).
                        reader.skip(10L);
                        int sampleRate = (buffer.getShort() & 0xffff) << 4 | (buffer.get() & 0xff) >> 4;
                        // Example: a rate of 44100 and 441000 samples give 10000 ms. A rate of 0
                        // throws ArithmeticException, and the catch below closes the reader and
                        // rethrows it.
                        entry.setDuration((int) (((buffer.get() & 0xfL) << 32 | buffer.getInt() & 0xffffffffL) * 1000L / sampleRate));
                    }
                    // Seeking from the saved block start makes the next header read independent of
                    // how far each case above consumed.
                    reader.seek(blockStart + blockLength);
                }
            }
        } catch (Throwable e) {
            if (reader != null) {
                reader.close();
            }
            throw e;
        }
        reader.close();
    }

    public static void saveAlbumArt(AudioEntry entry, VirtualFile file, ByteBuffer guid) throws IOException {
        // Builds AlbumArt_{8-4-4-4-12 hex}_ from 16 GUID bytes. The first three fields are read
        // little-endian and the last eight bytes big-endian, so bytes 01 02 03 04 open the name as
        // 04030201.
        StringBuilder builder = new StringBuilder("AlbumArt_{");
        guid.order(ByteOrder.LITTLE_ENDIAN);
        builder.append(String.format("%08X", guid.getInt()));
        builder.append('-');
        for (int part = 0; part < 2; part++) {
            builder.append(String.format("%04X", guid.getShort() & 0xffff));
            builder.append('-');
        }
        // The byte order change stays on guid, which is left big-endian and advanced 16 bytes past
        // where it started.
        guid.order(ByteOrder.BIG_ENDIAN);
        builder.append(String.format("%04X", guid.getShort() & 0xffff));
        builder.append('-');
        for (int part = 0; part < 3; part++) {
            builder.append(String.format("%04X", guid.getShort() & 0xffff));
        }
        builder.append("}_");
        VirtualFile parent = file.getParent();
        // Tries Large.jpg before Small.jpg and uses the first that exists; if neither exists, the
        // entry is left as it was.
        for (int index = 0; index < 2; index++) {
            VirtualFile candidate = parent.resolveChild(builder.toString() + artworkFileNames[index]);
            if (candidate.exists()) {
                AudioEntry.replaceCoverArt(entry, new FileSourceEntry(candidate));
                return;
            }
        }
    }
}
