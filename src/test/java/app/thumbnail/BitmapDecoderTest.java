package app.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.image.LibRawBitmapDecoderTest;
import app.media.FileSourceEntry;
import app.media.ImageSize;
import app.media.ProxyElement;
import app.media2.BitmapRequest;
import app.storage.ProviderSource;

/**
 * BitmapFactory decodes a picture fitted to its view as it is shown, turned by its orientation;
 * a corrupt picture gives no bitmap rather than a crash.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapDecoderTest {

    private static Bitmap decode(byte[] content, int rotation) throws Exception {
        ProxyElement source = new ProxyElement(
                new FileSourceEntry(ImageSize.UNKNOWN, new ProviderSource(1, content)),
                new ProviderSource(1, content));
        // A 100x200 portrait view.
        return new BitmapDecoder(source, new BitmapRequest(
                LibRawBitmapDecoderTest.target(100, 200), rotation, 0)).call();
    }

    @Test
    public void fitsThePictureAsItIsShown() throws Exception {
        byte[] landscape = LibRawBitmapDecoderTest.jpeg(400, 200);
        // Shown upright it is fitted by its width: a quarter.
        assertEquals(100, decode(landscape, 0).getWidth());
        // Turned by 90° it is 200x400 on the screen and fits at half size.
        Bitmap turned = decode(landscape, 90);
        assertEquals(200, turned.getWidth());
        assertEquals(100, turned.getHeight());
    }

    @Test
    public void corruptPictureGivesNoBitmap() throws Exception {
        byte[] corrupt = LibRawBitmapDecoderTest.jpeg(400, 200);
        java.util.Arrays.fill(corrupt, 2, corrupt.length, (byte) 0x55);
        assertNull(decode(corrupt, 0));
    }
}
