package app.mtp;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/**
 * One PTP/MTP session with a device over its bulk pipes. Each operation is a command container
 * (length, type 1, code, transaction id, parameters) sent out, an optional data container (type 2)
 * either way, and the response container (type 3) read back. One operation runs at a time: callers
 * hold {@link #lock} around {@link #execute}.
 */
public final class MtpSession {
    public static final short GET_DEVICE_INFO = 0x1001;
    public static final short OPEN_SESSION = 0x1002;
    public static final short CLOSE_SESSION = 0x1003;
    public static final short GET_STORAGE_IDS = 0x1004;
    public static final short GET_STORAGE_INFO = 0x1005;
    public static final short GET_OBJECT_HANDLES = 0x1007;
    public static final short GET_OBJECT_INFO = 0x1008;
    public static final short GET_OBJECT = 0x1009;
    public static final short SEND_OBJECT_INFO = 0x100C;
    public static final short SEND_OBJECT = 0x100D;
    public static final short GET_PARTIAL_OBJECT = 0x101B;
    public static final short GET_OBJECT_PROP_VALUE = (short) 0x9803;
    public static final int RESPONSE_OK = 0x2001;
    public static final int SESSION_ALREADY_OPEN = 0x201E;

    private static final Logger LOG = Logger.getLogger("MTP");
    private static final int TIMEOUT = 5000;
    private static final int CHUNK = 16384;

    public final Semaphore lock = new Semaphore(1);
    public final MtpRequest objectInfoRequest = new MtpRequest(GET_OBJECT_INFO);
    public final MtpRequest propertyRequest = new MtpRequest(GET_OBJECT_PROP_VALUE);
    /** The device's DeviceInfo; null when the device would not give it. */
    public DeviceInfo deviceInfo;
    /** The open storages of this session (each MtpFileSystem adds itself). */
    public final CopyOnWriteArrayList fileSystems = new CopyOnWriteArrayList();

    public final UsbDeviceConnection connection;
    public final UsbEndpoint in;
    public final UsbEndpoint out;
    private final byte[] packet = new byte[CHUNK];
    private int transactionId;

    public MtpSession(UsbDeviceConnection connection, UsbEndpoint in, UsbEndpoint out) {
        this.connection = connection;
        this.in = in;
        this.out = out;
    }

    public final void acquire() {
        lock.acquireUninterruptibly();
    }

    /** OpenSession (transaction 0), then GetDeviceInfo. */
    public final void open(int sessionId) throws MtpException {
        acquire();
        try {
            transactionId = 0;
            MtpRequest request = new MtpRequest(OPEN_SESSION);
            request.setParam(1, sessionId);
            try {
                transact(request, null);
            } catch (MtpException e) {
                if (e.code != SESSION_ALREADY_OPEN || (MtpConfig.flags & MtpConfig.ACCEPT_OPEN_SESSION) == 0) {
                    throw e;
                }
            }
            try {
                ByteBuffer data = transact(new MtpRequest(GET_DEVICE_INFO), null);
                ((Buffer) data).flip();
                deviceInfo = new DeviceInfo(data);
            } catch (MtpException e) {
                LOG.log(Level.WARNING, "GetDeviceInfo", e);
            }
        } finally {
            lock.release();
        }
    }

    /** CloseSession; a failure (the device may be gone) is only logged. */
    public final void close() {
        acquire();
        try {
            transact(new MtpRequest(CLOSE_SESSION), null);
        } catch (MtpException e) {
            LOG.log(Level.INFO, "CloseSession", e);
        } finally {
            lock.release();
        }
    }

    public final int[] getStorageIds() throws MtpException {
        acquire();
        ByteBuffer data;
        try {
            data = transact(new MtpRequest(GET_STORAGE_IDS), null);
        } finally {
            lock.release();
        }
        ((Buffer) data).flip();
        return readArray(new MtpDataset(data).buffer);
    }

    public final ObjectInfo getStorageInfo(int storageId) throws MtpException {
        MtpRequest request = new MtpRequest(GET_STORAGE_INFO);
        request.setParam(1, storageId);
        acquire();
        ByteBuffer data;
        try {
            data = transact(request, null);
        } finally {
            lock.release();
        }
        ((Buffer) data).flip();
        return new ObjectInfo(storageId, data);
    }

    /** A PTP array of 32-bit values: the count, then the values. */
    public static int[] readArray(ByteBuffer data) throws MtpException {
        int count = data.getInt();
        if (count < 0 || count > data.remaining() / Integer.BYTES) {
            throw new MtpException("Malformed array of " + count);
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = data.getInt();
        return values;
    }

    /**
     * Runs one operation (the caller holds the lock) and returns the data the device sent, with
     * the position at its end (empty without a data phase). dataOut, when not null, is sent as the
     * data phase. An error response or a failed transfer is thrown as an MtpException.
     */
    @SneakyThrows
    public final ByteBuffer execute(MtpRequest request, ByteBuffer dataOut) {
        return transact(request, dataOut);
    }

    public final ByteBuffer transact(MtpRequest request, ByteBuffer dataOut) throws MtpException {
        int tid = transactionId++;
        ByteBuffer command = container(request.paramCount * 4, 1, request.code, tid);
        for (int i = 0; i < request.paramCount; i++) command.putInt(request.params[i]);
        send(command.array(), command.capacity());
        if (dataOut != null) {
            ByteBuffer data = container(dataOut.remaining(), 2, request.code, tid);
            data.put(dataOut.duplicate());
            send(data.array(), data.capacity());
        }
        int n = receive(packet, 0, CHUNK);
        ByteBuffer header = ByteBuffer.wrap(packet, 0, n).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer dataIn = null;
        if (n >= 12 && header.getShort(4) == 2) {
            long length = header.getInt(0) & 0xFFFFFFFFL;
            if (length < 12 || length > Integer.MAX_VALUE) {
                throw new MtpException("Data container of " + length + " bytes");
            }
            dataIn = ByteBuffer.allocate((int) length - 12).order(ByteOrder.LITTLE_ENDIAN);
            dataIn.put(packet, 12, (int) Math.min(n, length) - 12);
            while (dataIn.hasRemaining()) {
                int r = receive(dataIn.array(), dataIn.position(), Math.min(dataIn.remaining(), CHUNK));
                if (r == 0) throw new MtpException("Data phase ended early");
                ((Buffer) dataIn).position(dataIn.position() + r);
            }
            n = receive(packet, 0, CHUNK);
            // A container that fills its last packet is ended by a zero-length packet.
            if (n == 0) n = receive(packet, 0, CHUNK);
            header = ByteBuffer.wrap(packet, 0, n).order(ByteOrder.LITTLE_ENDIAN);
        }
        if (n < 12 || header.getShort(4) != 3) {
            throw new MtpException("No response to operation " + Integer.toHexString(request.code & 0xFFFF));
        }
        if (header.getInt(8) != tid) {
            throw new MtpException("Response to transaction " + header.getInt(8) + ", not " + tid);
        }
        int code = header.getShort(6) & 0xFFFF;
        ((Buffer) header).position(12);
        for (int i = 0; i < request.results.length; i++) {
            request.results[i] = header.remaining() >= 4 ? header.getInt() : 0;
        }
        if (code != RESPONSE_OK) {
            throw new MtpException(request.code, code);
        }
        return dataIn != null ? dataIn : ByteBuffer.allocate(0).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer container(int payload, int type, short code, int tid) {
        ByteBuffer c = ByteBuffer.allocate(12 + payload).order(ByteOrder.LITTLE_ENDIAN);
        c.putInt(12 + payload).putShort((short) type).putShort(code).putInt(tid);
        return c;
    }

    /** Sends one container; one that fills its last packet is ended by a zero-length packet. */
    private void send(byte[] bytes, int length) throws MtpException {
        for (int offset = 0; offset < length; ) {
            int n = connection.bulkTransfer(out, bytes, offset, Math.min(CHUNK, length - offset), TIMEOUT);
            if (n <= 0) throw new MtpException("USB transfer out failed: " + n);
            offset += n;
        }
        if (length % out.getMaxPacketSize() == 0 && connection.bulkTransfer(out, bytes, 0, 0, TIMEOUT) < 0) {
            throw new MtpException("USB transfer out failed");
        }
    }

    private int receive(byte[] buffer, int offset, int length) throws MtpException {
        int n = connection.bulkTransfer(in, buffer, offset, length, TIMEOUT);
        if (n < 0) throw new MtpException("USB transfer in failed: " + n);
        return n;
    }
}
