/*
 * Builds small audio and video files byte by byte with TestFiles in a temporary folder, loads each
 * through load() as the file list would, and checks what the chosen reader extracted. Audio comes
 * back as AudioCoverFile, whose tags map short keys to values and whose descriptor reader yields
 * the embedded cover. Video comes back as MediaFile with size, duration, creation time, MIME types
 * and coordinates.
 */
package app.media2;

import static app.media2.TestFiles.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.util.Base64;

import app.media.ImageSize;
import app.proxy.ImageProxy;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * MP3, FLAC, Ogg Vorbis and M4A tags; MP4, WebM and AVI streams; read as the file list reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioVideoReadersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private byte[] cover;

    @Before
    public void picture() throws Exception {
        cover = jpeg(24, 24);
    }

    /**
     * Every audio format carries the same title, artist, album and track "3/12", so each reader
     * must use the same keys, with 3 and 12 split into shorts under 0x400 and 0x313; the file name
     * is the failure message.
     */
    private AudioCoverFile audio(String name, byte[] bytes) throws Exception {
        AudioCoverFile file = (AudioCoverFile) load(app, file(folder.getRoot(), name, bytes));
        assertEquals(name, "Title", file.tags.get((short) 1));
        assertEquals(name, "Artist", file.tags.get((short) 0x310));
        assertEquals(name, "Album", file.tags.get((short) 0x311));
        assertEquals(name, (short) 3, file.tags.get((short) 0x400));
        assertEquals(name, (short) 12, file.tags.get((short) 0x313));
        return file;
    }

    /** The cover the row shows is the picture the file holds. */
    private void assertCover(AudioCoverFile file) throws Exception {
        // Compares bytes exactly, so the reader must hand back the embedded picture unchanged, not
        // a re-encoded one.
        assertArrayEquals(cover, file.getDescriptor().reader.readBytes());
    }

    @Test
    public void mp3WithId3v23CoverAndXingFrame() throws Exception {
        // mp3() describes 1000 MPEG-1 layer III frames of 1152 samples at 44.1 kHz: 1000 × 1152 /
        // 44100 = 26.122 s, hence 26122 ms under key 2.
        AudioCoverFile mp3 = audio("a.mp3", mp3(cover));
        assertEquals(26122, mp3.tags.get((short) 2));
        assertEquals(44100, mp3.tags.get((short) 0x302));
        assertCover(mp3);
    }

    /** A first frame with a 16-bit CRC before its side information, and one of 200,000 frames. */
    @Test
    public void mp3XingFrameAfterACrcAndPastEightyMinutes() throws Exception {
        // Header 0xFFFA has the protection bit clear, so a 2-byte CRC sits before the 32 bytes of
        // side information and the Xing tag starts 2 bytes later than in mp3().
        byte[] crc = Arrays.copyOf(cat(be(0xFFFA9044L, 4), zeros(2), zeros(32), ascii("Xing"), be(1, 4), be(1000, 4)), 1000);
        assertEquals(26122, ((AudioCoverFile) load(app, file(folder.getRoot(), "crc.mp3", crc))).tags.get((short) 2));
        // 200000 × 1152 / 44100 = 5224.489… s, so 5224489 ms with the fraction dropped; the
        // millisecond product 230,400,000,000 is past the int range.
        byte[] hours = Arrays.copyOf(cat(be(0xFFFB9044L, 4), zeros(32), ascii("Xing"), be(1, 4), be(200000, 4)), 1000);
        assertEquals(5224489, ((AudioCoverFile) load(app, file(folder.getRoot(), "long.mp3", hours))).tags.get((short) 2));
    }

    @Test
    public void flacAndOggVorbisComments() throws Exception {
        String[] comments = {"TITLE=Title", "ARTIST=Artist", "ALBUM=Album", "TRACKNUMBER=3/12"};
        // STREAMINFO: 44100 Hz, 2 channels, 16 bits, 441000 samples (10 s)
        byte[] info = cat(zeros(10), be(44100L << 12 | 1 << 9 | 15 << 4, 4), be(441000, 4), zeros(16));
        // Each block header is a type byte (0 STREAMINFO, 4 comments, 6 picture, 1 padding, 0x80
        // marking the last) and a 24-bit length; 441000 samples / 44100 Hz gives the 10000 ms
        // asserted.
        byte[] flac = cat(ascii("fLaC"), be(34, 4), info, be(0x04000000L | vorbisComments(comments).length, 4),
                vorbisComments(comments), be(0x06000000L | flacPicture(cover).length, 4), flacPicture(cover), be(0x81000004L, 4), zeros(4));
        AudioCoverFile f = audio("b.flac", flac);
        assertEquals(10000, f.tags.get((short) 2));
        assertCover(f);

        // Ogg Vorbis carries the cover as a comment whose value is the Base64 of a FLAC picture
        // block; NO_WRAP keeps it on one line.
        String picture = "METADATA_BLOCK_PICTURE=" + new String(Base64.encode(flacPicture(cover), Base64.NO_WRAP), StandardCharsets.US_ASCII);
        byte[] ident = cat(be(1, 1), ascii("vorbis"), zeros(4), be(2, 1), le(44100, 4), zeros(13));
        byte[] comment = cat(be(3, 1), ascii("vorbis"), vorbisComments(comments[0], comments[1], comments[2], comments[3], picture), be(1, 1));
        // Flags 2 opens the stream and 4 closes it; the last page's granule 441000 at 44100 Hz
        // gives 10 s.
        byte[] ogg = cat(oggPage(2, 0, 0, ident), oggPage(0, 0, 1, comment), oggPage(0, 0, 2, cat(be(5, 1), ascii("vorbis"))),
                oggPage(4, 441000, 3, zeros(40)));
        AudioCoverFile o = audio("c.ogg", ogg);
        assertEquals(10000, o.tags.get((short) 2));
        assertTrue(o.getDescriptor().reader instanceof ImageProxy);
        assertCover(o);
    }

    /**
     * An ilst item: a 'data' box with a 4-byte type (1 text, 0 for trkn, 13 JPEG) and 4 zero
     * locale bytes before the value.
     */
    static byte[] data(String item, int type, byte[] value) {
        return box(item, box("data", be(type, 4), zeros(4), value));
    }

    /** An audio track with an AAC sample entry; creation 2021-01-01 00:00:00 after the 1904 epoch. */
    static byte[] soundTrack() {
        // 2 channels, 16-bit samples, 44100 as 16.16 fixed point; esds object type 0x40 is
        // reported as audio/mp4a-latm.
        byte[] mp4a = box("mp4a", zeros(6), be(1, 2), zeros(8), be(2, 2), be(16, 2), zeros(4), be(44100L << 16, 4),
                full("esds", 0, be(3, 1), be(23, 1), be(1, 2), zeros(1), be(4, 1), be(15, 1), be(0x40, 1), zeros(14)));
        // 3692304000 s after 1904 minus the 2082844800 s up to 1970 is 1609459200 s, the
        // 1609459200000 ms asserted; timescale 1000 makes the duration 5000 ms.
        return box("trak", full("tkhd", 0, zeros(80)), box("mdia", full("mdhd", 0, be(3692304000L, 4), zeros(4), be(1000, 4), be(5000, 4), zeros(4)),
                full("hdlr", 0, zeros(4), ascii("soun"), zeros(13)), box("minf", box("stbl", full("stsd", 0, be(1, 4), mp4a)))));
    }

    @Test
    public void m4aTagsCoverAndStream() throws Exception {
        byte[] ilst = box("ilst", data("\u00a9nam", 1, ascii("Title")), data("\u00a9ART", 1, ascii("Artist")),
                data("\u00a9alb", 1, ascii("Album")), data("trkn", 0, cat(zeros(2), be(3, 2), be(12, 2), zeros(2))), data("covr", 13, cover));
        byte[] moov = box("moov", full("mvhd", 0, be(3692304000L, 4), zeros(4), be(1000, 4), be(5000, 4), zeros(80)), soundTrack(),
                box("udta", full("meta", 0, full("hdlr", 0, zeros(4), ascii("mdir"), zeros(13)), ilst)));
        byte[] bytes = cat(box("ftyp", ascii("M4A "), zeros(4)), moov, box("mdat", zeros(600)));
        AudioCoverFile m4a = audio("d.m4a", bytes);
        assertEquals(5000, m4a.tags.get((short) 2));
        assertEquals(1609459200000L, m4a.tags.get((short) 3));
        assertEquals(44100, m4a.tags.get((short) 0x302));
        assertEquals((short) 2, m4a.tags.get((short) 0x301));
        assertEquals("audio/mp4a-latm", m4a.tags.get((short) 0x402));
        assertCover(m4a);
    }

    /**
     * A 640×480 AVC track, the sound track and a location; keep below zero returns the whole file,
     * otherwise it ends keep bytes into the sound trak.
     */
    public static byte[] mp4(int keep) {
        byte[] avc1 = box("avc1", zeros(6), be(1, 2), zeros(16), be(640, 2), be(480, 2), zeros(50), box("avcC", zeros(8)));
        byte[] video = box("trak", full("tkhd", 0, zeros(72), be(640 << 16, 4), be(480 << 16, 4)),
                box("mdia", full("mdhd", 0, be(3692304000L, 4), zeros(4), be(1000, 4), be(5000, 4), zeros(4)),
                        full("hdlr", 0, zeros(4), ascii("vide"), zeros(13)), box("minf", box("stbl", full("stsd", 0, be(1, 4), avc1)))));
        // A 2-byte string length (18), a language code, then the ISO 6709 string read back as
        // 40.7128, −74.006.
        byte[] udta = box("udta", box("\u00a9xyz", be(18, 2), be(0x15c7, 2), ascii("+40.7128-074.0060/")));
        // mvhd is all zeros, so the asserted duration and creation time must come from the track
        // headers.
        byte[] moov = box("moov", full("mvhd", 0, zeros(96)), video, soundTrack(), udta);
        byte[] bytes = cat(box("ftyp", ascii("isom"), zeros(4)), moov, box("mdat", zeros(600)));
        // ftyp (16), moov header (8) and mvhd (8 + 4 + 96 = 108) precede the video trak, so
        // mp4(40) stops inside the sound trak, before udta.
        return Arrays.copyOf(bytes, keep < 0 ? bytes.length : 16 + 8 + 108 + video.length + keep);
    }

    private MediaFile video(String name, byte[] bytes) throws Exception {
        return (MediaFile) load(app, file(folder.getRoot(), name, bytes));
    }

    @Test
    public void mp4CreationTimeLocationAndStreams() throws Exception {
        MediaFile mp4 = video("e.mp4", mp4(-1));
        assertEquals(new ImageSize(640, 480), mp4.getSize());
        assertEquals(5000, mp4.durationMs);
        assertEquals(1609459200000L, mp4.creationTime);
        assertEquals("video/avc", mp4.mimeType);
        assertArrayEquals(new String[]{"audio/mp4a-latm"}, mp4.tags);
        assertArrayEquals(new double[]{40.7128, -74.006}, mp4.getCoordinates(), 1e-9);
    }

    @Test
    public void brokenMp4KeepsWhatWasReadAndDoesNotCrash() throws Exception {
        // The video values read before the cut stay; the audio MIME type and the location are
        // never reached.
        MediaFile mp4 = video("f.mp4", mp4(40));
        assertEquals(new ImageSize(640, 480), mp4.getSize());
        assertEquals(5000, mp4.durationMs);
        assertEquals("video/avc", mp4.mimeType);
        assertEquals(0, mp4.tags.length);
        assertNull(mp4.getCoordinates());
    }

    /**
     * With 2-byte ids and 8-byte sizes each entry is 2 + 8 + 14 + 18 = 42 bytes.
     */
    static byte[] seekEntry(int id, long position) {
        return ebml(0x4DBB, ebml(0x53AB, be(id, 4)), ebml(0x53AC, be(position, 8)));
    }

    @Test
    public void webmAndAvi() throws Exception {
        // TrackType 0x83 is 1 for video and 2 for audio; the size comes from DisplayWidth and
        // DisplayHeight.
        byte[] track1 = ebml(0xAE, ebml(0x83, be(1, 1)), ebml(0x86, ascii("V_VP9")), ebml(0xE0, ebml(0x54B0, be(320, 2)), ebml(0x54BA, be(240, 2))));
        byte[] track2 = ebml(0xAE, ebml(0x83, be(2, 1)), ebml(0x86, ascii("A_AAC")));
        // TimestampScale 1000000 ns makes the float Duration count milliseconds; DateUTC counts
        // nanoseconds from 2001-01-01, which is 978307200000 in Unix milliseconds.
        byte[] info = ebml(0x1549A966, ebml(0x2AD7B1, be(1000000, 3)), ebml(0x4489, be(Float.floatToIntBits(5000f), 4)),
                ebml(0x4461, be(631152000000000000L, 8)));
        byte[] tracks = ebml(0x1654AE6B, track1, track2);
        byte[] attachments = ebml(0x1941A469, ebml(0x61A7, ebml(0x466E, ascii("cover.jpg")), ebml(0x4660, ascii("image/jpeg")), ebml(0x465C, cover)));
        // The SeekHead (3 entries of 42 bytes) lists where Info, Tracks and Attachments are in the Segment.
        int seek = 12 + 3 * 42;
        // Positions count from the Segment's data: Info at 138, Tracks after it, Attachments after
        // both.
        byte[] seekHead = ebml(0x114D9B74, seekEntry(0x1549A966, seek), seekEntry(0x1654AE6B, seek + info.length),
                seekEntry(0x1941A469, seek + info.length + tracks.length));
        byte[] webm = cat(ebml(0x1A45DFA3, ebml(0x4282, ascii("webm"))), ebml(0x18538067, seekHead, info, tracks, attachments));
        MediaFile w = video("g.webm", webm);
        assertEquals(5000, w.durationMs);
        assertEquals(978307200000L + 631152000000L, w.creationTime);
        assertEquals(new ImageSize(320, 240), w.getSize());
        assertEquals("video/x-vnd.on2.vp9", w.mimeType);
        assertArrayEquals(new String[]{"audio/mp4a-latm"}, w.tags);
        assertArrayEquals(cover, w.getDescriptor().reader.readBytes());

        // 40000 µs per frame × 125 frames = 5,000,000 µs, the 5000 ms asserted.
        byte[] avih = chunk("avih", le(40000, 4), zeros(8), zeros(4), le(125, 4), zeros(4), le(2, 4), zeros(4), le(320, 4), le(240, 4), zeros(16));
        // A BITMAPINFOHEADER: 1 plane, 24 bits, compression FourCC XVID, reported as the MIME type
        // as it stands.
        byte[] vids = chunk("LIST", ascii("strl"), chunk("strh", ascii("vids"), zeros(52)),
                chunk("strf", le(40, 4), le(320, 4), le(240, 4), le(0x00180001, 4), ascii("XVID"), zeros(20)));
        byte[] auds = chunk("LIST", ascii("strl"), chunk("strh", ascii("auds"), zeros(52)),
                chunk("strf", le(1, 2), le(2, 2), le(44100, 4), zeros(6), le(16, 2)));
        byte[] avi = chunk("RIFF", ascii("AVI "), chunk("LIST", ascii("hdrl"), avih, vids, auds), chunk("LIST", ascii("movi"), zeros(600)));
        MediaFile a = video("h.avi", avi);
        assertEquals(5000, a.durationMs);
        assertEquals(new ImageSize(320, 240), a.getSize());
        assertEquals("XVID", a.mimeType);
    }
}
