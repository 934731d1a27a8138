package app.boxes;

import java.nio.ByteBuffer;

/**
 * A 'uuid' box: its 16-byte uuid and what its payload was read into.
 */
public final class UuidBox {
    public final ByteBuffer uuid;
    public final Object payload;

    public UuidBox(ByteBuffer uuid, Object payload) {
        this.uuid = uuid;
        this.payload = payload;
    }
}
