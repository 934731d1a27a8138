package app.font.compat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import app.image.LibRawBitmapDecoder;
import app.image.LibRawBitmapDecoderTest;
import app.media.ProxyElement;
import app.media.StandardReaderFactory;
import app.media2.BitmapRequest;
import app.storage.DataSource;
import app.thumbnail.BitmapDecoder;

/**
 * The decoder of a picture: BitmapFactory for the pictures Android reads, LibRaw for a RAW file's
 * sensor picture only while the "libRaw" setting allows it.
 */
@RunWith(RobolectricTestRunner.class)
public class TypefaceCompatHelperTest {

    /** The decoder for a picture of that reader kind (0 Android's, 1 a RAW picture). */
    private static Callable decoderFor(String libRaw, int kind) {
        NexusViewerApplication app = (NexusViewerApplication) RuntimeEnvironment.getApplication();
        if (libRaw != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("libRaw", libRaw).commit();
        }
        app.configureRawDecoder();
        ProxyElement picture = new ProxyElement(new StandardReaderFactory(kind), DataSource.EMPTY);
        return TypefaceCompatHelper.createFontFamily(picture,
                new BitmapRequest(LibRawBitmapDecoderTest.target(100, 100), 0, 0));
    }

    @Test
    public void rawPicturesGoToLibRawAsTheSettingSays() {
        // Unset, the setting is "asNeeded".
        assertTrue(decoderFor(null, 1) instanceof LibRawBitmapDecoder);
        assertFalse(TypefaceCompatHelper.useReflectionCheck);
        assertTrue(decoderFor("always", 1) instanceof LibRawBitmapDecoder);
        assertTrue(TypefaceCompatHelper.useReflectionCheck);
        assertNull(decoderFor("never", 1));

        assertTrue(decoderFor("never", 0) instanceof BitmapDecoder);
        assertTrue(decoderFor("always", 0) instanceof BitmapDecoder);
    }
}
