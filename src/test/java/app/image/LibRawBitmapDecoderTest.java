/*
 * Builds RAW-like files in memory and decodes them with LibRawBitmapDecoder through a ProxyElement
 * of reader kind 1 over a LocalFile, checking which embedded JPEG becomes the bitmap. jpeg makes a
 * solid blue image of a given size, and raw wraps two such images in a minimal little-endian TIFF.
 * target is a fixed-size ImageTarget that other tests reuse. The tests cover picking the larger
 * preview, halving for a small target, finding a JPEG in a file with no TIFF header, and the
 * IOException when there is no preview.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import app.media.ProxyElement;
import app.media.StandardReaderFactory;
import app.media2.BitmapRequest;
import app.storage.LocalFile;
import app.storage.ProviderSource;
import app.thumbnail.ImageTarget;

/**
 * A RAW file goes through LibRawBitmapDecoder and the LibRaw stand-in: the largest JPEG preview the
 * file holds is what is shown, at half size for a small target; a file without one fails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibRawBitmapDecoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static byte[] jpeg(int width, int height) {
        // A single-colour bitmap compresses to a small JPEG that decodes back to exactly width by
        // height, which the tests compare against.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * A little-endian TIFF RAW: IFD0 points at the thumbnail (JPEGInterchangeFormat/Length) and at
     * a SubIFD that points at the preview; sensor bytes follow.
     */
    public static byte[] raw(byte[] thumbnail, byte[] preview) {
        // IFD0 starts at 8, after the header; 2 bytes of entry count, three 12-byte entries and a
        // 4-byte next-IFD offset put the SubIFD at 50, and its two entries put the thumbnail at 50
        // + 2 + 24 + 4 = 80 with the preview right after it.
        int subIfd = 8 + 2 + 3 * 12 + 4;
        int thumbAt = subIfd + 2 + 2 * 12 + 4;
        int previewAt = thumbAt + thumbnail.length;
        // The 256 extra zero bytes after the preview are the sensor data.
        ByteBuffer b = ByteBuffer.allocate(previewAt + preview.length + 256)
                .order(ByteOrder.LITTLE_ENDIAN);
        // II marks little-endian byte order, 42 is the TIFF magic number and 8 is the offset of
        // IFD0.
        b.put(new byte[]{'I', 'I', 42, 0}).putInt(8);
        b.putShort((short) 3);
        // Tag 0x14A (SubIFDs), type 4 (LONG) and count 1 point at the SubIFD, and tags 0x201 and
        // 0x202 give the thumbnail's offset and length.
        b.putShort((short) 0x14A).putShort((short) 4).putInt(1).putInt(subIfd);
        b.putShort((short) 0x201).putShort((short) 4).putInt(1).putInt(thumbAt);
        b.putShort((short) 0x202).putShort((short) 4).putInt(1).putInt(thumbnail.length);
        // A zero next-IFD offset ends IFD0's chain; the SubIFD then repeats 0x201 and 0x202 for
        // the preview.
        b.putInt(0);
        b.putShort((short) 2);
        b.putShort((short) 0x201).putShort((short) 4).putInt(1).putInt(previewAt);
        b.putShort((short) 0x202).putShort((short) 4).putInt(1).putInt(preview.length);
        b.putInt(0);
        b.put(thumbnail).put(preview);
        return b.array();
    }

    private Bitmap decode(byte[] content, int targetWidth, int targetHeight, ProxyElement[] out)
            throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        // The ProxyElement is handed back through out so a test can read the size set on its
        // delegate after decoding.
        ProxyElement source = new ProxyElement(new StandardReaderFactory(1),
                new ProviderSource(0, new LocalFile(file)));
        out[0] = source;
        return new LibRawBitmapDecoder(source,
                new BitmapRequest(target(targetWidth, targetHeight), 0, 0)).call();
    }

    public static ImageTarget target(int width, int height) {
        return new ImageTarget() {
            @Override public Context getContext2() { return RuntimeEnvironment.getApplication(); }
            @Override public int getHeight() { return height; }
            @Override public int getWidth() { return width; }
            // Orientation 1 is the TIFF/EXIF normal orientation, so no rotation applies.
            @Override public byte getOrientation() { return 1; }
        };
    }

    @Test
    public void showsTheLargestPreview() throws Exception {
        ProxyElement[] source = new ProxyElement[1];
        // 2000x2000 is larger than both images, so the 320x240 preview is chosen over the 32x24
        // thumbnail and decoded at full size.
        Bitmap bitmap = decode(raw(jpeg(32, 24), jpeg(320, 240)), 2000, 2000, source);
        assertEquals(320, bitmap.getWidth());
        assertEquals(240, bitmap.getHeight());
        // The picture's size is corrected to what was decoded.
        assertEquals(320, source[0].delegate.getSize().width);

        // A target at most half the size decodes at half size.
        bitmap = decode(raw(jpeg(32, 24), jpeg(320, 240)), 100, 100, source);
        // 320 / 2 = 160.
        assertEquals(160, bitmap.getWidth());
    }

    @Test
    public void findsAPreviewOutsideATiffStructure() throws Exception {
        byte[] preview = jpeg(200, 100);
        byte[] file = new byte[preview.length + 300];
        // A 20-byte text header stands where a TIFF header would be, the preview sits at offset
        // 100 and 200 zero bytes follow, so the JPEG can only be found by scanning.
        System.arraycopy("FUJIFILMCCD-RAW 0201".getBytes(), 0, file, 0, 20);
        System.arraycopy(preview, 0, file, 100, preview.length);
        assertEquals(200, decode(file, 2000, 2000, new ProxyElement[1]).getWidth());
        // A preview whose EOI is the file's last two bytes.
        byte[] last = Arrays.copyOf(file, 100 + preview.length);
        assertEquals(200, decode(last, 2000, 2000, new ProxyElement[1]).getWidth());
    }

    @Test
    public void failsWithoutAPreview() {
        // A zero-length thumbnail and preview leave the offsets in place but nothing to decode.
        byte[] file = raw(new byte[0], new byte[0]);
        IOException error = assertThrows(IOException.class,
                () -> decode(file, 2000, 2000, new ProxyElement[1]));
        // The failure surfaces as an IOException carrying the open error text.
        assertEquals("LibRaw.open() failed", error.getMessage());
    }
}
