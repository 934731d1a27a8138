package app.proxy;

import java.io.IOException;

/**
 * A picture stored in another form (e.g. base64 in a tag): where the stored bytes lie and how to
 * turn them into the picture's bytes.
 */
public interface ProxyableImage {
    int getPosition();

    int getLength();

    byte[] decode(byte[] stored) throws IOException;
}
