package app.media2;

import android.app.Application;

import app.storage.LocalFile;
import app.storage.VirtualFile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Builds small media files from their formats' structure (TIFF/EXIF, JPEG, ISO boxes, EBML, RIFF,
 * Ogg, ID3) for the reader tests, and runs a file through the readers as the file list does.
 */
public final class TestFiles {
    private TestFiles() {
    }

    public static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    public static byte[] be(long value, int bytes) {
        byte[] b = new byte[bytes];
        for (int i = bytes - 1; i >= 0; i--, value >>= 8) {
            b[i] = (byte) value;
        }
        return b;
    }

    public static byte[] le(long value, int bytes) {
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes; i++, value >>= 8) {
            b[i] = (byte) value;
        }
        return b;
    }

    public static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static byte[] zeros(int n) {
        return new byte[n];
    }

    /** An ISO base media box. */
    public static byte[] box(String type, byte[]... parts) {
        byte[] body = cat(parts);
        return cat(be(body.length + 8, 4), ascii(type), body);
    }

    /** An ISO full box: version and flags first. */
    public static byte[] full(String type, int version, byte[]... parts) {
        return box(type, be(version, 1), zeros(3), cat(parts));
    }

    /** A real baseline JPEG of the given size. */
    public static byte[] jpeg(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, x * 255 / width << 16 | y * 255 / height << 8);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The JPEG with an APP1 Exif segment holding tiff put right after its SOI. */
    public static byte[] withExif(byte[] jpeg, byte[] tiff) {
        byte[] app1 = cat(ascii("Exif"), zeros(2), tiff);
        return cat(be(0xFFD8, 2), be(0xFFE1, 2), be(app1.length + 2, 2), app1, java.util.Arrays.copyOfRange(jpeg, 2, jpeg.length));
    }

    /** A TIFF image file directory; values that do not fit 4 bytes are laid out after it. */
    public static final class Ifd {
        final TreeMap<Integer, Object[]> entries = new TreeMap<>();
        Ifd next;

        private Ifd put(int tag, int type, int count, Object value) {
            entries.put(tag, new Object[]{type, count, value});
            return this;
        }

        public Ifd s(int tag, int... v) {
            return put(tag, 3, v.length, v);
        }

        public Ifd l(int tag, int... v) {
            return put(tag, 4, v.length, v);
        }

        /** Rationals: numerator, denominator pairs. */
        public Ifd r(int tag, int... v) {
            return put(tag, 5, v.length / 2, v);
        }

        public Ifd a(int tag, String s) {
            return put(tag, 2, s.length() + 1, cat(ascii(s), zeros(1)));
        }

        public Ifd u(int tag, byte[] b) {
            return put(tag, 7, b.length, b);
        }

        public Ifd b(int tag, byte[] b) {
            return put(tag, 1, b.length, b);
        }

        /** Pointers to directories (Exif 0x8769, GPS 0x8825, SubIFDs 0x14A). */
        public Ifd p(int tag, Ifd... sub) {
            return put(tag, 4, sub.length, sub);
        }

        /** offsetTag and lengthTag (e.g. 0x201/0x202) for data laid out in the TIFF. */
        public Ifd data(int offsetTag, int lengthTag, byte[] data) {
            put(offsetTag, 4, 1, new Object[]{data});
            return l(lengthTag, data.length);
        }

        public Ifd next(Ifd next) {
            this.next = next;
            return this;
        }
    }

    /** A TIFF: byte order, magic (42, or 0x55 / "RO" for RW2 / ORF), then the IFD chain. */
    public static byte[] tiff(boolean littleEndian, int magic, Ifd first) {
        ByteBuffer header = ByteBuffer.allocate(8).order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        header.put(ascii(littleEndian ? "II" : "MM")).putShort((short) magic).putInt(8);
        return block(header.array(), littleEndian, first);
    }

    /** The header bytes, then the IFD right after them; offsets count from the header's start. */
    public static byte[] block(byte[] header, boolean littleEndian, Ifd first) {
        ByteBuffer out = ByteBuffer.allocate(1 << 20).order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        out.put(header);
        write(out, first);
        return java.util.Arrays.copyOf(out.array(), out.position());
    }

    private static int write(ByteBuffer out, Ifd d) {
        align(out);
        int pos = out.position();
        out.position(pos + 2 + 12 * d.entries.size() + 4);
        out.putShort(pos, (short) d.entries.size());
        int at = pos + 2;
        for (Map.Entry<Integer, Object[]> e : d.entries.entrySet()) {
            int type = (Integer) e.getValue()[0];
            int count = (Integer) e.getValue()[1];
            Object v = e.getValue()[2];
            int[] ints = v instanceof int[] ? (int[]) v : null;
            if (v instanceof Ifd[]) {
                ints = new int[count];
                for (int i = 0; i < count; i++) {
                    ints[i] = write(out, ((Ifd[]) v)[i]);
                }
            } else if (v instanceof Object[]) {
                align(out);
                ints = new int[]{out.position()};
                out.put((byte[]) ((Object[]) v)[0]);
            }
            ByteBuffer value = ByteBuffer.allocate(8 * Math.max(count, 1)).order(out.order());
            if (ints == null) {
                value.put((byte[]) v);
            } else {
                for (int i : ints) {
                    if (type == 3) {
                        value.putShort((short) i);
                    } else {
                        value.putInt(i);
                    }
                }
            }
            out.putShort(at, e.getKey().shortValue()).putShort(at + 2, (short) type).putInt(at + 4, count);
            if (value.position() <= 4) {
                out.putInt(at + 8, ByteBuffer.wrap(java.util.Arrays.copyOf(value.array(), 4)).order(out.order()).getInt());
            } else {
                align(out);
                out.putInt(at + 8, out.position());
                out.put(value.array(), 0, value.position());
            }
            at += 12;
        }
        out.putInt(at, d.next == null ? 0 : write(out, d.next));
        return pos;
    }

    private static void align(ByteBuffer out) {
        if ((out.position() & 1) != 0) {
            out.put((byte) 0);
        }
    }

    public static byte[] hex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** An XMP packet with an xmp:Rating. */
    public static String xmp(int rating) {
        return "<x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
                + "<rdf:Description xmlns:xmp='http://ns.adobe.com/xap/1.0/'><xmp:Rating>" + rating
                + "</xmp:Rating></rdf:Description></rdf:RDF></x:xmpmeta>";
    }

    /** IFD0 of a camera picture, with Exif (and a maker note when given) and GPS directories. */
    public static Ifd camera(int width, int height, byte[] makerNote) {
        Ifd exif = new Ifd().r(0x829A, 1, 250).r(0x829D, 28, 10).s(0x8827, 400)
                .a(0x9003, "2021:05:06 07:08:09").s(0x9209, 1).r(0x920A, 50, 1).l(0xA002, width).l(0xA003, height).s(0xA403, 1);
        if (makerNote != null) {
            exif.u(0x927C, makerNote);
        }
        Ifd gps = new Ifd().a(1, "N").r(2, 40, 1, 26, 1, 46, 1).a(3, "W").r(4, 79, 1, 58, 1, 56, 1).b(5, zeros(1)).r(6, 300, 1);
        return new Ifd().a(0x10F, "Canon").a(0x110, "EOS 5D").s(0x112, 6).s(0x4746, 4).p(0x8769, exif).p(0x8825, gps);
    }

    public static long takenAt() throws java.text.ParseException {
        return new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2021:05:06 07:08:09").getTime();
    }

    /** The values camera() holds, as the info panel reads them. */
    public static void assertCameraMetadata(ImageMetadata m) {
        org.junit.Assert.assertEquals("Canon", m.make);
        org.junit.Assert.assertEquals("EOS 5D", m.model);
        org.junit.Assert.assertEquals("1/250", m.rawData.toString());
        org.junit.Assert.assertEquals(2.8, m.sensor.doubleValue(), 1e-9);
        org.junit.Assert.assertEquals(Short.valueOf((short) 400), m.dng);
        org.junit.Assert.assertEquals(Short.valueOf((short) 1), m.cfa);
        org.junit.Assert.assertEquals(Short.valueOf((short) 1), m.whiteBalance);
        org.junit.Assert.assertEquals(300, m.gpsAltitude.intValue());
        org.junit.Assert.assertEquals(6, m.orientation);
        org.junit.Assert.assertEquals(40.4461, m.coordinates[0], 1e-4);
        org.junit.Assert.assertEquals(-79.9822, m.coordinates[1], 1e-4);
    }

    /** An EBML element: id (with its length marker), size as an 8-byte VINT, payload. */
    public static byte[] ebml(int id, byte[]... parts) {
        byte[] body = cat(parts);
        byte[] idBytes = be(id, id > 0xffffff ? 4 : id > 0xffff ? 3 : id > 0xff ? 2 : 1);
        return cat(idBytes, be(0x0100000000000000L | body.length, 8), body);
    }

    /** A RIFF chunk (little-endian size). */
    public static byte[] chunk(String id, byte[]... parts) {
        byte[] body = cat(parts);
        return cat(ascii(id), le(body.length, 4), body, zeros(body.length & 1));
    }

    /** An Ogg page holding whole packets (CRC left 0: the reader does not check it). */
    public static byte[] oggPage(int flags, long granule, int sequence, byte[]... packets) {
        ByteArrayOutputStream lacing = new ByteArrayOutputStream();
        for (byte[] p : packets) {
            int n = p.length;
            for (; n >= 255; n -= 255) {
                lacing.write(255);
            }
            lacing.write(n);
        }
        return cat(ascii("OggS"), zeros(1), be(flags, 1), le(granule, 8), le(1, 4), le(sequence, 4), zeros(4),
                be(lacing.size(), 1), lacing.toByteArray(), cat(packets));
    }

    /** Vorbis comments (vendor, then NAME=value strings), little-endian lengths. */
    public static byte[] vorbisComments(String... comments) {
        List<byte[]> parts = new ArrayList<>();
        parts.add(le(4, 4));
        parts.add(ascii("test"));
        parts.add(le(comments.length, 4));
        for (String c : comments) {
            byte[] b = c.getBytes(StandardCharsets.UTF_8);
            parts.add(le(b.length, 4));
            parts.add(b);
        }
        return cat(parts.toArray(new byte[0][]));
    }

    private static byte[] id3Frame(String id, byte[] data) {
        return cat(ascii(id), be(data.length, 4), zeros(2), data);
    }

    /**
     * An MP3: ID3v2.3 title, artist, album, track 3/12 and the cover, then an MPEG-1 layer III
     * frame (128 kbit/s, 44.1 kHz) whose Xing tag counts 1000 frames: 26.122 s.
     */
    public static byte[] mp3(byte[] cover) {
        byte[] frames = cat(id3Frame("TIT2", cat(zeros(1), ascii("Title"))), id3Frame("TPE1", cat(zeros(1), ascii("Artist"))),
                id3Frame("TALB", cat(zeros(1), ascii("Album"))), id3Frame("TRCK", cat(zeros(1), ascii("3/12"))),
                id3Frame("APIC", cat(zeros(1), ascii("image/jpeg"), zeros(1), be(3, 1), zeros(1), cover)), zeros(64));
        // The Xing tag after 32 bytes of side information
        byte[] frame = java.util.Arrays.copyOf(cat(be(0xFFFB9044L, 4), zeros(32), ascii("Xing"), be(1, 4), be(1000, 4)), 417);
        byte[] size = {0, 0, (byte) (frames.length >> 7), (byte) (frames.length & 0x7f)};
        return cat(ascii("ID3"), be(0x0300, 2), zeros(1), size, frames, frame);
    }

    /** A FLAC picture block body around an image. */
    public static byte[] flacPicture(byte[] image) {
        return cat(be(3, 4), be(10, 4), ascii("image/jpeg"), be(0, 4), be(8, 4), be(8, 4), be(24, 4), be(0, 4),
                be(image.length, 4), image);
    }

    public static VirtualFile file(File dir, String name, byte[] bytes) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes);
        return new LocalFile(f);
    }

    /** What the file list does with a listed file: the reader for its extension reads it. */
    public static BaseMediaFile load(Application app, VirtualFile file) {
        String name = file.getName();
        BaseMediaFile media = FileTypeRegistry.createMetaFile(name.substring(name.lastIndexOf('.') + 1), file, app);
        media.createMetadata(app);
        return media;
    }
}
