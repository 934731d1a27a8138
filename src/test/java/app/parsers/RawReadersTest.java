package app.parsers;

import static app.media2.TestFiles.*;
import static org.junit.Assert.*;

import android.app.Application;

import app.media.ImageSize;
import app.media.OffsetSource;
import app.media2.ImageMetadata;
import app.media2.MetadataParser;
import app.media2.TestFiles.Ifd;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * One file of each RAW kind the readers know, built from the format's structure: the preview
 * shown, its size, the thumbnail, date, orientation, rating and the camera values.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RawReadersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private byte[] pv;
    private byte[] th;

    @Before
    public void pictures() throws Exception {
        pv = jpeg(48, 32);
        th = jpeg(16, 12);
    }

    static int indexOf(byte[] in, byte[] part) {
        outer:
        for (int i = 0; i <= in.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (in[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Reads the file; checks the preview shown (at the bytes of preview), its size and the thumbnail. */
    private MetadataParser check(String name, byte[] bytes, byte[] preview, int width, int height, byte[] thumbnail) throws Exception {
        MetadataParser raw = (MetadataParser) load(app, file(folder.getRoot(), name, bytes));
        OffsetSource shown = (OffsetSource) raw.rotationInfo;
        assertEquals(name, indexOf(bytes, preview), shown.offset);
        assertEquals(name, preview.length, shown.length);
        assertEquals(name, takenAt() / 1000, raw.getTimestamp() / 1000);
        ImageMetadata m = raw.readMetadata(app, true);
        assertEquals(name, new ImageSize(width, height), raw.getSize());
        assertEquals(name, 90, shown.getRotation());
        if (thumbnail != null) {
            assertEquals(name, indexOf(bytes, thumbnail), ((OffsetSource) raw.source).offset);
        }
        assertCameraMetadata(m);
        return raw;
    }

    private Ifd sized(Ifd ifd, int width, int height) {
        return ifd.l(0x100, width).l(0x101, height);
    }

    @Test
    public void tiffBasedRaws() throws Exception {
        // ARW: IFD0 holds the preview, IFD1 the thumbnail.
        check("a.arw", tiff(true, 42, camera(48, 32, null).data(0x201, 0x202, pv).next(new Ifd().data(0x201, 0x202, th))), pv, 48, 32, th);
        // SRW: sub-IFDs of IFD0 hold the preview and the raw size, IFD1's the thumbnail.
        check("b.srw", tiff(true, 42, camera(48, 32, null).p(0x14A, new Ifd().data(0x201, 0x202, pv), sized(new Ifd(), 6000, 4000))
                .next(new Ifd().p(0x14A, new Ifd().data(0x201, 0x202, th)))), pv, 6000, 4000, th);
        // PEF: IFD0, the thumbnail IFD1, the preview IFD2.
        check("c.pef", tiff(false, 42, sized(camera(48, 32, null), 6000, 4000)
                .next(new Ifd().data(0x201, 0x202, th).next(new Ifd().data(0x201, 0x202, pv)))), pv, 6000, 4000, th);
        // DNG: raw and preview sub-IFDs; the thumbnail in Pentax private data.
        byte[] pentax = block(ascii("PENTAX \0II"), true, new Ifd().s(2, 16, 12).data(4, 3, th));
        MetadataParser dng = check("d.dng", tiff(true, 42, camera(48, 32, null).p(0x14A, sized(new Ifd(), 6000, 4000),
                sized(new Ifd(), 48, 32).data(0x111, 0x117, pv)).b(0xC634, java.util.Arrays.copyOf(pentax, 9000))), pv, 48, 32, th);
        assertEquals(new ImageSize(6000, 4000), dng.rawImage.getSize());
        assertEquals(new ImageSize(16, 12), dng.source.getSize());
        // NEF: preview and raw sub-IFDs; the thumbnail in the maker note's own TIFF.
        byte[] nikon = cat(ascii("Nikon\0"), be(0x02100000, 4), tiff(false, 42, new Ifd().p(0x11, new Ifd().data(0x201, 0x202, th))));
        check("e.nef", tiff(true, 42, camera(48, 32, nikon).p(0x14A, new Ifd().data(0x201, 0x202, pv), sized(new Ifd(), 6000, 4000))),
                pv, 6000, 4000, th);
        // A NEF with neither a maker note nor sub-IFDs still gives its date.
        assertEquals(takenAt() / 1000, load(app, file(folder.getRoot(), "j.nef", tiff(true, 42, camera(48, 32, null)))).getTimestamp() / 1000);
        // CR2: the preview in IFD0's strip, the thumbnail in IFD1, the rating in XMP.
        MetadataParser cr2 = check("f.cr2", tiff(true, 42, sized(camera(48, 32, null), 48, 32).data(0x111, 0x117, pv).b(0x2BC, ascii(xmp(5)))
                .next(new Ifd().data(0x201, 0x202, th))), pv, 48, 32, th);
        assertEquals(5, cr2.getOrientation());
        assertEquals(5, cr2.readMetadata(app, true).rating);
        // RW2: IFD0's JpgFromRaw (tag 0x2E) is an Exif JPEG with a Panasonic maker note.
        byte[] panasonic = cat(block(ascii("Panasonic\0\0\0"), true, new Ifd().s(1, 2)), zeros(8));
        Ifd embedded = camera(48, 32, panasonic).a(0x10F, "Panasonic").next(new Ifd().data(0x201, 0x202, th));
        byte[] jpgFromRaw = withExif(pv, tiff(true, 42, embedded));
        check("g.rw2", tiff(true, 0x55, camera(48, 32, null).u(0x2E, jpgFromRaw)), jpgFromRaw, 48, 32, th);
        // ORF: the Olympus maker note holds the thumbnail and, in CameraSettings, the preview.
        byte[] olympus = block(ascii("OLYMPUS\0II\3\0"), true, new Ifd().u(0x100, th).p(0x2020, new Ifd().data(0x101, 0x102, pv)));
        MetadataParser orf = check("h.orf", tiff(true, 0x4F52, sized(camera(48, 32, olympus), 6000, 4000)), pv, 48, 32, th);
        assertEquals(new ImageSize(6000, 4000), orf.rawImage.getSize());
        // RAF: the header points at an Exif JPEG.
        byte[] jpeg = withExif(pv, tiff(true, 42, camera(48, 32, null).next(new Ifd().data(0x201, 0x202, th))));
        byte[] header = java.util.Arrays.copyOf(ascii("FUJIFILMCCD-RAW 0201FF383501"), 84);
        byte[] raf = cat(header, be(108, 4), be(jpeg.length, 4), be(100, 4), be(8, 4), be(0x100, 2), be(4, 2), be(4000, 4), jpeg);
        check("i.raf", raf, jpeg, 48, 32, th);
    }

    @Test
    public void cr3PreviewsThumbnailExifAndXmpRating() throws Exception {
        byte[] thmb = full("THMB", 0, be(160, 2), be(120, 2), be(th.length, 4), zeros(4), th);
        byte[] cmt1 = box("CMT1", tiff(true, 42, sized(camera(48, 32, null), 6000, 4000)));
        byte[] cmt2 = box("CMT2", tiff(true, 42, new Ifd().a(0x9003, "2021:05:06 07:08:09")));
        byte[] canon = box("uuid", hex("85c0b687820f11e08111f4ce462b6a48"), cmt1, cmt2, thmb);
        byte[] prvw = box("uuid", hex("eaf42b5e1c984b88b9fbb7dc406e4d16"), zeros(8),
                box("PRVW", zeros(6), be(1620, 2), be(1080, 2), zeros(2), be(pv.length, 4), pv));
        byte[] xmp = box("uuid", hex("be7acfcb97a942e89c71999491e3afac"), ascii(xmp(3)));
        byte[] full = jpeg(40, 30);
        byte[] ftyp = box("ftyp", ascii("crx "), zeros(4));
        // The chunk offset is only known once the boxes before mdat are: their size does not depend on it.
        int data = cat(ftyp, moov(canon, full.length, 0), prvw, xmp).length + 8;
        byte[] bytes = cat(ftyp, moov(canon, full.length, data), prvw, xmp, box("mdat", full));

        MetadataParser cr3 = (MetadataParser) load(app, file(folder.getRoot(), "j.cr3", bytes));
        OffsetSource shown = (OffsetSource) cr3.rotationInfo;
        assertEquals(data, shown.offset);
        assertEquals(full.length, shown.length);
        assertEquals(new ImageSize(6000, 4000), cr3.getSize());
        assertEquals(90, shown.getRotation());
        OffsetSource thumbnail = (OffsetSource) cr3.source;
        assertEquals(indexOf(bytes, th), thumbnail.offset);
        assertEquals(new ImageSize(160, 120), thumbnail.getSize());
        assertEquals(new ImageSize(6000, 4000), cr3.rawImage.getSize());
        assertEquals(3, cr3.getOrientation());
        assertEquals(takenAt() / 1000, cr3.getTimestamp() / 1000);
        assertCameraMetadata(cr3.readMetadata(app, true));
    }

    private static byte[] moov(byte[] canon, int size, long chunkOffset) {
        byte[] craw = box("CRAW", zeros(6), be(1, 2), zeros(16), be(6000, 2), be(4000, 2), zeros(50), be(3, 2), be(0, 2));
        byte[] stbl = box("stbl", full("stsd", 0, be(1, 4), craw), full("stsz", 0, be(0, 4), be(1, 4), be(size, 4)),
                full("co64", 0, be(1, 4), be(chunkOffset, 8)));
        byte[] trak = box("trak", full("tkhd", 0, zeros(80)), box("mdia", full("mdhd", 0, zeros(8), be(1000, 4), zeros(8)),
                full("hdlr", 0, zeros(4), ascii("vide"), zeros(13)), box("minf", stbl)));
        return box("moov", canon, full("mvhd", 0, zeros(96)), trak);
    }
}
