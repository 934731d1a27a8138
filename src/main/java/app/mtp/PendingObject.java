package app.mtp;

import java.nio.ByteBuffer;

/**
 * An object that is not on the device (handle -1): the node of a name looked up in a folder that
 * has no such object. Its dataset holds what a new object there would be (storage, format,
 * parent).
 */
public final class PendingObject extends MtpObject {

    public PendingObject(int handle, ByteBuffer buffer) {
        super(handle, buffer);
    }
}
