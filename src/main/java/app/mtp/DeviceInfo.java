package app.mtp;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The DeviceInfo dataset (GetDeviceInfo): of it the session keeps the operations the device
 * supports, sorted so that callers can binary-search them.
 */
public final class DeviceInfo extends MtpDataset {
    public final short[] operations;

    public DeviceInfo(ByteBuffer data) {
        super(data);
        // StandardVersion, VendorExtensionID, VendorExtensionVersion, then the extension text and
        // the functional mode come before the operations array.
        ((Buffer) data).position(8);
        readString();
        data.getShort();
        int count = data.getInt();
        if (count < 0 || count > data.remaining() / Short.BYTES) {
            throw new java.nio.BufferUnderflowException();
        }
        operations = new short[count];
        for (int i = 0; i < count; i++) operations[i] = data.getShort();
        Arrays.sort(operations);
    }
}
