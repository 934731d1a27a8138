package audio;

import app.media.OrientedElement;
import app.proxy.ProxyableImage;

import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A cover picture held in a Vorbis comment (METADATA_BLOCK_PICTURE): where its base64 text lies,
 * and how to turn that text into the picture (a FLAC picture block around the image bytes).
 */
public final class CoverArtEntry extends OrientedElement implements ProxyableImage {
    public final int position;
    public final int length;

    public CoverArtEntry(int position, int length) {
        this.position = position;
        this.length = length;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public byte[] decode(byte[] stored) throws IOException {
        ByteBuffer block;
        try {
            block = ByteBuffer.wrap(Base64.decode(stored, Base64.DEFAULT));
            // picture type, MIME type, description, width, height, depth, colours
            block.getInt();
            for (int i = 0; i < 2; i++) {
                int length = block.getInt();
                block.position(block.position() + length);
            }
            block.position(block.position() + 16);
            byte[] image = new byte[block.getInt()];
            block.get(image);
            return image;
        } catch (RuntimeException e) {
            throw new IOException("Bad picture block", e);
        }
    }

    @Override
    public byte getOrientation() {
        return 1;
    }
}
