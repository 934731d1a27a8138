/*
 * Base for USB transfer drivers and for a protobuf-style reader. Most reading and transfer methods
 * throw UnsupportedOperationException until a subclass overrides them. The class itself supplies
 * buffer allocation, buffer-size choice, driver creation, endpoint halt control and a
 * depth-limited readMessage loop. A DirtyNode given to the constructor sets connection and depth
 * through its process method. addFlags forwards to getTarget, so change flags reach a node only
 * when a subclass overrides getTarget.
 */
package app.ntfs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Build;

import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;

import app.tasks.Analytics;
import app.usb2.AsyncBulkTransfer;
import app.usb2.UsbException;
import app.usb2.UsbFsTransfer;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class UsbDriver implements Dirtyable {

    /**
     * Either a UsbDeviceConnection, which the endpoint methods cast it to, or another object such
     * as a record buffer set through process.
     */
    public Object connection;
    /**
     * Nesting depth for readMessage, starting at the constructor's value or at 16 when set by
     * AbstractRecord.process.
     */
    public int depth;

    public long readUInt64() throws IOException {
        throw new UnsupportedOperationException();
    }

    public int readEnum() throws IOException {
        throw new UnsupportedOperationException();
    }

    public long readSFixed64() throws IOException {
        throw new UnsupportedOperationException();
    }

    public long readSInt64() throws IOException {
        throw new UnsupportedOperationException();
    }

    public int readSFixed32() throws IOException {
        throw new UnsupportedOperationException();
    }

    public int readSInt32() throws IOException {
        throw new UnsupportedOperationException();
    }

    public long readInt64() throws IOException {
        throw new UnsupportedOperationException();
    }

    public long readFixed64() throws IOException {
        throw new UnsupportedOperationException();
    }

    public double readDouble() throws IOException {
        throw new UnsupportedOperationException();
    }

    public int readFixed32() throws IOException {
        throw new UnsupportedOperationException();
    }

    public float readFloat() throws IOException {
        throw new UnsupportedOperationException();
    }

    public String readStringUtf8() throws IOException {
        throw new UnsupportedOperationException();
    }

    public String readString() throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean readBool() throws IOException {
        throw new UnsupportedOperationException();
    }

    public int readInt32() throws IOException {
        throw new UnsupportedOperationException();
    }

    public int readUInt32() throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean isAtEnd() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Skips fields until tag 0 or until skipField returns false. depth is raised around each skip,
     * so nested calls are counted, and a depth of 100 throws. Starting from 16, at most 84 nested
     * levels fit.
     */
    public void readMessage() throws IOException {
        boolean skipped;
        do {
            int tag = readTag();
            if (tag == 0) {
                return;
            }
            if (depth >= 100) {
                throw new InvalidProtocolBufferException(
                        "Protocol message had too many levels of nesting.  May be malicious.  "
                                + "Use setRecursionLimit() to increase the recursion depth limit.");
            }
            ++depth;
            skipped = skipField(tag);
            --depth;
        } while (skipped);
    }

    public void setSizeLimit(int data) {
        throw new UnsupportedOperationException();
    }

    public int pushLimit(int data) throws InvalidProtocolBufferException {
        throw new UnsupportedOperationException();
    }

    public int getBytesUntilLimit() {
        throw new UnsupportedOperationException();
    }

    public boolean hasBufferedData() {
        throw new UnsupportedOperationException();
    }

    public androidx.datastore.preferences.protobuf.ByteString readBytes() throws IOException {
        throw new UnsupportedOperationException();
    }

    public int readTag() throws IOException {
        throw new UnsupportedOperationException();
    }

    public void checkLastTag(int data) throws InvalidProtocolBufferException {
        throw new UnsupportedOperationException();
    }

    public int readBuffer(ByteBuffer buffer, UsbEndpoint endpoint, int data) throws UsbException {
        throw new UnsupportedOperationException();
    }

    public int readBuffers(ByteBuffer[] buffers, UsbEndpoint endpoint, int data) throws UsbException {
        throw new UnsupportedOperationException();
    }

    public static ByteBuffer allocateBuffer(int size, boolean direct) {
        if (direct) {
            return ByteBuffer.allocateDirect(size);
        } else {
            return ByteBuffer.allocate(size);
        }
    }

    /**
     * On SDK 28 or later, returns 524288 (1048576 >> 1) only when every endpoint reports a
     * 1024-byte max packet, which includes an empty endpoint array. Any other packet size, or an
     * older SDK, gives 16384; for example, endpoints of 1024 and 512 give 16384.
     */
    public static int chooseBufferSize(int sdkInt, UsbEndpoint[] endpoints) {
        if (sdkInt >= 28) {
            for (UsbEndpoint endpoint : endpoints) {
                int packetSize = endpoint.getMaxPacketSize();
                if (packetSize != 1024) {
                    return 16384;
                }
            }
            return 1048576 >> 1;
        }

        return 16384;
    }

    /**
     * "sync" always gets a UsbFsTransfer with 16384-byte buffers and last argument 1, and "async"
     * gets an AsyncBulkTransfer. Any other name gets a UsbFsTransfer sized by chooseBufferSize
     * with last argument 0, and the choice is logged. driverType must not be null, since a switch
     * on a null String throws NullPointerException.
     */
    public static UsbDriver create(UsbDeviceConnection connection, String driverType, UsbEndpoint... endpoints) {
        UsbDriver driver;

        int sdkInt = Build.VERSION.SDK_INT;
        switch (driverType) {
            case "sync":
                driver = new UsbFsTransfer(connection, 16384, 1);
                break;
            case "async":
                driver = new AsyncBulkTransfer(connection, sdkInt, endpoints);
                break;
            default:
                driver = new UsbFsTransfer(connection,
                        chooseBufferSize(sdkInt, endpoints), 0);
                break;
        }

        Analytics.getInstance().log("UsbByteChannel", "Driver= " + driverType);
        return driver;
    }

    public void reset() {}

    public void clearEndpoint(final UsbEndpoint endpoint) throws UsbException {
        // CLEAR_FEATURE(ENDPOINT_HALT) addressed to the endpoint
        if (((UsbDeviceConnection) connection).controlTransfer(2, 1, 0, endpoint.getAddress(), null, 0, 250) < 0) {
            throw new UsbException(-2, "Clean Endpoint Status Failed: " + endpoint.getAddress());
        }
    }

    public boolean isStalled(final UsbEndpoint endpoint) throws UsbException {
        // GET_STATUS on the endpoint; bit 0 is the halt flag
        byte[] status = new byte[2];
        if (((UsbDeviceConnection) connection).controlTransfer(130, 0, 0, endpoint.getAddress(), status, 2, 250) < 0) {
            throw new UsbException(-2, "Check endpoint status");
        }
        // Only a first status byte of exactly 1 counts as stalled; other set bits return false.
        return status[0] == 1;
    }

    @Override
    public void addFlags(byte flags) {
        getTarget().addFlags(flags);
    }

    public boolean skipField(int data) throws IOException {
        throw new UnsupportedOperationException();
    }

    public DirtyNode getTarget() {
        throw new UnsupportedOperationException();
    }

    public UsbDriver() {}

    public UsbDriver(UsbDeviceConnection connection, int _depth) {
        this.connection = connection;
        depth = _depth;
    }

    /**
     * The delegate fills connection and depth; AbstractRecord, for one, supplies its buffer and
     * 16.
     */
    public UsbDriver(DirtyNode delegate) {
        delegate.process(this);
    }
}
