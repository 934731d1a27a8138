/*
 * Builds JPEG/Exif, HEIF, PNG and GIF files with TestFiles, loads each through load() as the file
 * list does, and checks the reader class, size, time, rotation and thumbnail source found, then
 * the ImageMetadata from readMetadata. HEIF files are assembled from heifMeta and infe, while one
 * test drives BlockReader directly at a file's end. Truncated inputs check that values read before
 * the cut survive.
 */
package app.media2;

import static app.media2.TestFiles.*;
import static org.junit.Assert.*;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import app.media.ImageSize;
import app.media.OffsetSource;
import app.storage.VirtualFile;
import com.lorsalor.iso.BlockReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * JPEG/EXIF, HEIF and plain (GIF/PNG) images read as the file list reads them, then the metadata
 * the info panel asks for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageReadersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void jpegWithExifGpsThumbnailAndRating() throws Exception {
        byte[] thumb = jpeg(16, 12);
        // camera() gives IFD0 with orientation 6, tag 0x4746 = 4 and Exif and GPS directories; the
        // chained IFD1 points at the thumbnail through 0x201/0x202.
        byte[] tiff = tiff(false, 42, camera(64, 48, null).next(new TestFiles.Ifd().data(0x201, 0x202, thumb)));
        BaseMetadataReader jpg = (BaseMetadataReader) load(app, file(folder.getRoot(), "a.jpg", withExif(jpeg(64, 48), tiff)));

        assertTrue(jpg instanceof ExifReader);
        assertEquals(new ImageSize(64, 48), jpg.getSize());
        // takenAt() parses the Exif date in the default time zone, and only whole seconds are
        // compared.
        assertEquals(takenAt() / 1000, jpg.getTimestamp() / 1000);
        // getOrientation is expected to give 4, the value camera() stores in tag 0x4746; the
        // 90-degree turn follows from orientation 6.
        assertEquals(4, jpg.getOrientation());
        assertEquals(90, jpg.rotationInfo.getRotation());
        OffsetSource thumbnail = (OffsetSource) jpg.source;
        assertEquals(thumb.length, thumbnail.length);
        // The source's bytes must begin with the SOI marker 0xFFD8, so its offset points at the
        // thumbnail itself.
        assertEquals(0xFFD8, (jpg.resolveInput(thumbnail).readBytes()[0] & 0xff) << 8 | jpg.resolveInput(thumbnail).readBytes()[1] & 0xff);

        ImageMetadata m = jpg.readMetadata(app, true);
        assertCameraMetadata(m);
        assertEquals(4, m.rating);
    }

    @Test
    public void heifSizeExifXmpRatingAndThumbnail() throws Exception {
        // A HEIF Exif item starts with a 4-byte offset to the TIFF header, 0 here.
        byte[] exif = cat(be(0, 4), tiff(false, 42, camera(64, 48, null)));
        byte[] xmp = ascii(xmp(3));
        byte[] thumb = cat(be(4, 4), ascii("NALU"));
        byte[][] data = {ascii("main"), exif, xmp, thumb};
        byte[] ftyp = box("ftyp", ascii("heic"), zeros(4), ascii("mif1heic"));
        byte[] meta = heifMeta(data, 0, "cdsc");
        // iloc offsets are always 4 bytes, so a first build at base 0 measures meta's length; base
        // adds ftyp, that length and the 8-byte mdat header.
        int base = ftyp.length + meta.length + 8;
        VirtualFile f = file(folder.getRoot(), "b.heic", cat(ftyp, heifMeta(data, base, "cdsc"), box("mdat", cat(data))));

        HeifReader heif = (HeifReader) load(app, f);
        assertEquals(new ImageSize(64, 48), heif.getSize());
        assertEquals(takenAt() / 1000, heif.getTimestamp() / 1000);
        // Orientation 6 comes from the Exif item even though item 1 also carries irot.
        assertEquals(6, heif.rotationInfo.orientation);
        ResolvedOrientation thumbnail = (ResolvedOrientation) heif.source;
        assertEquals(new ImageSize(32, 24), thumbnail.getSize());
        // Items are laid out in id order, so item 4 starts after items 1 to 3.
        assertEquals(base + data[0].length + exif.length + xmp.length, thumbnail.location.offset);
        assertEquals("video/hevc", thumbnail.format.getString("mime"));

        ImageMetadata m = heif.readMetadata(app, true);
        assertCameraMetadata(m);
        assertEquals(3, m.rating);
    }

    /** Without Exif, the primary item's 'irot' turns the picture and its thumbnail. */
    @Test
    public void heifRotationFromIrot() throws Exception {
        byte[][] data = {ascii("main"), zeros(4), zeros(4), cat(be(4, 4), ascii("NALU"))};
        byte[] ftyp = box("ftyp", ascii("heic"), zeros(4), ascii("mif1heic"));
        int base = ftyp.length + heifMeta(data, 0, "none").length + 8;
        VirtualFile f = file(folder.getRoot(), "r.heic", cat(ftyp, heifMeta(data, base, "none"), box("mdat", cat(data))));

        HeifReader heif = (HeifReader) load(app, f);
        // irot angle 1 means 90 degrees anticlockwise, which is 270 clockwise; the thumbnail takes
        // the same turn.
        assertEquals(270, heif.rotationInfo.getRotation());
        assertEquals(270, ((ResolvedOrientation) heif.source).getRotation());
    }

    /** A seek to the end of the file finds no bytes there, not the block read before. */
    @Test
    public void blockReaderFindsNothingAtTheEnd() throws Exception {
        byte[] bytes = new byte[1024];
        Arrays.fill(bytes, (byte) 7);
        try (BlockReader reader = new BlockReader(file(folder.getRoot(), "s.bin", bytes).openChannel())) {
            reader.seek(0);
            // The top byte of the first int is 7; the seek to 1024 must then leave an empty
            // buffer, not the block already loaded.
            assertEquals(7, reader.readInt() >>> 24);
            reader.seek(1024);
            assertEquals(0, reader.buffer.remaining());
            assertEquals(1024, reader.position());
        }
    }

    /**
     * meta: items 1 (hvc1, primary), 2 Exif, 3 XMP, 4 hvc1 thumbnail of 1; data laid out from base.
     * Items 2 and 3 describe item 1 by references of the given type.
     */
    static byte[] heifMeta(byte[][] data, int base, String describes) {
        byte[] iinf = full("iinf", 0, be(4, 2), infe(1, "hvc1", ""), infe(2, "Exif", ""), infe(3, "mime", "application/rdf+xml"), infe(4, "hvc1", ""));
        // Each reference is from-id, count 1, to-id: thmb makes 4 a thumbnail of 1, and the
        // describes boxes point 2 and 3 at 1.
        byte[] iref = full("iref", 0, box("thmb", be(4, 2), be(1, 2), be(1, 2)), box(describes, be(2, 2), be(1, 2), be(1, 2)),
                box(describes, be(3, 2), be(1, 2), be(1, 2)));
        byte[] hvcC = cat(be(1, 1), zeros(21), be(0, 1));
        // Properties number from 1: ispe 64×48, hvcC, irot angle 1, ispe 32×24.
        byte[] ipco = box("ipco", full("ispe", 0, be(64, 4), be(48, 4)), box("hvcC", hvcC), box("irot", be(1, 1)),
                full("ispe", 0, be(32, 4), be(24, 4)));
        // Item 1 takes properties 1, 2, 3 and item 4 takes 2 and 4, all with the essential bit
        // clear.
        byte[] ipma = full("ipma", 0, be(2, 4), be(1, 2), be(3, 1), be(1, 1), be(2, 1), be(3, 1), be(4, 2), be(2, 1), be(4, 1), be(2, 1));
        byte[][] locations = new byte[4][];
        for (int i = 0, offset = base; i < 4; offset += data[i++].length) {
            locations[i] = cat(be(i + 1, 2), be(0, 2), be(1, 2), be(offset, 4), be(data[i].length, 4));
        }
        // 0x4400 sets 4-byte offsets and lengths and no base offset; each entry is id, data
        // reference 0, one extent, offset, length.
        byte[] iloc = full("iloc", 0, be(0x4400, 2), be(4, 2), cat(locations));
        return full("meta", 0, full("hdlr", 0, zeros(4), ascii("pict"), zeros(13)), full("pitm", 0, be(1, 2)), iinf, iref,
                box("iprp", ipco, ipma), iloc);
    }

    static byte[] infe(int id, String type, String contentType) {
        return full("infe", 2, be(id, 2), be(0, 2), ascii(type), zeros(1), contentType.isEmpty() ? zeros(0) : cat(ascii(contentType), zeros(1)));
    }

    @Test
    public void pngAndGifSizesComeFromTheirBounds() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (String type : Arrays.asList("png", "gif")) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, type, out);
            BaseMetadataReader reader = (BaseMetadataReader) load(app, file(folder.getRoot(), "c." + type, out.toByteArray()));
            // Both formats go to GifWebpReader, which must read 40×30 from the header.
            assertTrue(reader instanceof GifWebpReader);
            assertEquals(type, new ImageSize(40, 30), reader.getSize());
        }
    }

    @Test
    public void truncatedJpegKeepsWhatWasReadAndDoesNotCrash() throws Exception {
        byte[] tiff = tiff(false, 42, camera(64, 48, null));
        byte[] whole = withExif(jpeg(64, 48), tiff);
        // Cut in the picture data: the Exif values are all there.
        BaseMetadataReader cut = (BaseMetadataReader) load(app, file(folder.getRoot(), "d.jpg", Arrays.copyOf(whole, tiff.length + 40)));
        // The cut keeps SOI, APP1 marker, length and Exif header (12 bytes), all of tiff, and 28
        // bytes past them.
        assertEquals(new ImageSize(64, 48), cut.getSize());
        assertCameraMetadata(cut.readMetadata(app, true));
        // Cut inside the Exif directory: nothing can be read, and reading ends.
        BaseMetadataReader broken = (BaseMetadataReader) load(app, file(folder.getRoot(), "e.jpg", Arrays.copyOf(whole, 60)));
        // 60 bytes leave 48 of the TIFF, which end inside IFD0's entries: no metadata and an
        // invalid size.
        assertNull(broken.readMetadata(app, true));
        assertFalse(broken.getSize().isValid());
    }
}
