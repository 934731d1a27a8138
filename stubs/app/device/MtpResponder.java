/*
 * Bytes written to the OUT pipe pile up in one buffer until a whole container has arrived. Only a
 * command container is then acted on: it is dispatched on its code, and its data container, if
 * any, and its response container are queued for the IN pipe. IN reads hand out the front
 * container one slice at a time. Handles, the session id and the queued output all live in the one
 * responder. The operation method is reached only from the synchronized bulkTransfer, so it runs
 * under the same lock as failOperation.
 */
package app.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Stand-in for the MTP responder of a phone whose one storage is a folder of this machine (its
 * subfolders, files, sizes and dates). Containers (length, type 1 command / 2 data / 3 response,
 * code, transaction id, parameters) come in on the bulk OUT pipe; the data and the response go out
 * on the bulk IN pipe, a container that fills its last packet followed by a zero-length packet. It
 * answers GetDeviceInfo, OpenSession, CloseSession, GetStorageIDs, GetStorageInfo,
 * GetObjectHandles, GetObjectInfo, GetObject, GetPartialObject and GetObjectPropValue (object
 * size), with the PTP response codes a device gives for a bad session, storage, handle or
 * property. Object handles are given out as objects are listed. Nothing is written to the folder.
 */
public final class MtpResponder implements UsbTarget {
    public static final int IN_ENDPOINT = 0x81;
    public static final int OUT_ENDPOINT = 0x01;
    public static final int PACKET = 512;
    public static final int STORAGE_ID = 0x00010001;

    private static final int OK = 0x2001, GENERAL_ERROR = 0x2002, SESSION_NOT_OPEN = 0x2003,
            NOT_SUPPORTED = 0x2005, INVALID_STORAGE = 0x2008, INVALID_HANDLE = 0x2009,
            INVALID_PARENT = 0x201A, INVALID_PARAMETER = 0x201D, SESSION_ALREADY_OPEN = 0x201E,
            INVALID_PROPERTY = 0xA801;
    private static final int[] OPERATIONS = {0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1007, 0x1008,
            0x1009, 0x101B, 0x9803};

    private final File root;
    private final ArrayList<File> objects = new ArrayList<>();
    private final HashMap<File, Integer> handles = new HashMap<>();
    /** operation -> the response code it is answered with. */
    private final HashMap<Integer, Integer> failures = new HashMap<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> outgoing = new ArrayDeque<>();
    private int sent;
    private boolean zeroLengthPacket;
    private int sessionId;

    public MtpResponder(File root) {
        this.root = root;
    }

    /** From now on the operation is answered with this response code (e.g. 0x2002 General Error). */
    public synchronized void failOperation(int operation, int response) {
        failures.put(operation, response);
    }

    @Override
    public synchronized int bulkTransfer(int endpoint, byte[] buffer, int offset, int length) {
        if ((endpoint & 0x80) != 0) {
            if (zeroLengthPacket) {
                zeroLengthPacket = false;
                return 0;
            }
            byte[] head = outgoing.peek();
            if (head == null) {
                return -1; // nothing to send: the host's read times out
            }
            int n = Math.min(length, head.length - sent);
            System.arraycopy(head, sent, buffer, offset, n);
            sent += n;
            if (sent == head.length) {
                outgoing.poll();
                sent = 0;
                zeroLengthPacket = head.length % PACKET == 0;
            }
            return n;
        }
        received.write(buffer, offset, length);
        if (received.size() >= 12) {
            ByteBuffer container = ByteBuffer.wrap(received.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            if (container.capacity() >= container.getInt(0)) {
                received.reset();
                if (container.getShort(4) == 1) {
                    operation(container);
                }
            }
        }
        return length;
    }

    @Override
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
        return -1;
    }

    private void operation(ByteBuffer command) {
        int code = command.getShort(6) & 0xFFFF;
        int tid = command.getInt(8);
        int[] p = new int[5];
        for (int i = 0; i < 5 && 16 + 4 * i <= command.getInt(0); i++) {
            p[i] = command.getInt(12 + 4 * i);
        }
        Dataset data = null;
        int[] results = {};
        int response = OK;
        Integer failure = failures.get(code);
        try {
            if (failure != null) {
                response = failure;
            } else if (sessionId == 0 && code != 0x1001 && code != 0x1002) {
                response = SESSION_NOT_OPEN;
            } else {
                switch (code) {
                    case 0x1001:
                        data = deviceInfo();
                        break;
                    case 0x1002:
                        if (sessionId != 0) {
                            response = SESSION_ALREADY_OPEN;
                            results = new int[]{sessionId};
                        } else if (p[0] == 0) {
                            response = INVALID_PARAMETER;
                        } else {
                            sessionId = p[0];
                        }
                        break;
                    case 0x1003:
                        sessionId = 0;
                        break;
                    case 0x1004:
                        data = new Dataset().u32(1).u32(STORAGE_ID);
                        break;
                    case 0x1005:
                        if (p[0] != STORAGE_ID) {
                            response = INVALID_STORAGE;
                        } else {
                            data = new Dataset().u16(3).u16(2).u16(0).u64(root.getTotalSpace())
                                    .u64(root.getUsableSpace()).u32(-1).string(root.getName())
                                    .string(root.getAbsolutePath());
                        }
                        break;
                    case 0x1007: {
                        // A real device reads an association handle of 0 as all objects of the
                        // storage and filters by the format code in p[1]. Here, 0 gives Invalid
                        // Object Handle and p[1] is ignored.
                        File folder = p[2] == -1 ? root : object(p[2]);
                        if (p[0] != STORAGE_ID && p[0] != -1) {
                            response = INVALID_STORAGE;
                        } else if (folder == null) {
                            response = INVALID_HANDLE;
                        } else if (!folder.isDirectory()) {
                            response = INVALID_PARENT;
                        } else {
                            File[] children = folder.listFiles();
                            Arrays.sort(children);
                            data = new Dataset().u32(children.length);
                            for (File child : children) {
                                data.u32(handle(child));
                            }
                        }
                        break;
                    }
                    case 0x1008: {
                        File file = object(p[0]);
                        if (file == null) {
                            response = INVALID_HANDLE;
                        } else {
                            data = objectInfo(file);
                        }
                        break;
                    }
                    case 0x1009:
                    case 0x101B: {
                        File file = object(p[0]);
                        if (file == null || file.isDirectory()) {
                            response = INVALID_HANDLE;
                        } else if (code == 0x1009) {
                            data = new Dataset();
                            data.write(Files.readAllBytes(file.toPath()));
                        } else {
                            long offset = p[1] & 0xFFFFFFFFL;
                            byte[] bytes = new byte[(int) Math.max(0, Math.min(p[2] & 0xFFFFFFFFL, file.length() - offset))];
                            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                                in.seek(offset);
                                in.readFully(bytes);
                            }
                            data = new Dataset();
                            data.write(bytes);
                            results = new int[]{bytes.length};
                        }
                        break;
                    }
                    case 0x9803: {
                        File file = object(p[0]);
                        if (file == null) {
                            response = INVALID_HANDLE;
                        } else if ((p[1] & 0xFFFF) != 0xDC04) { // only Object Size; a property code is 16 bits
                            response = INVALID_PROPERTY;
                        } else {
                            data = new Dataset().u64(file.length());
                        }
                        break;
                    }
                    default:
                        response = NOT_SUPPORTED;
                }
            }
        } catch (IOException e) {
            response = GENERAL_ERROR;
            data = null;
        }
        if (data != null && response == OK) {
            outgoing.add(container(2, code, tid, data.toByteArray()));
        }
        Dataset params = new Dataset();
        for (int result : results) {
            params.u32(result);
        }
        outgoing.add(container(3, response, tid, params.toByteArray()));
    }

    private Dataset deviceInfo() {
        Dataset d = new Dataset().u16(100).u32(6).u16(100).string("microsoft.com: 1.0;").u16(0);
        d.u32(OPERATIONS.length);
        for (int operation : OPERATIONS) {
            d.u16(operation);
        }
        return d.u32(0).u32(0).u32(0).u32(2).u16(0x3000).u16(0x3001)
                .string("Standin").string("MTP folder").string("1.0").string("MTPSTANDIN");
    }

    private Dataset objectInfo(File file) {
        File parent = file.getParentFile();
        String date = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date(file.lastModified()));
        boolean folder = file.isDirectory();
        long size = folder ? 0 : file.length();
        return new Dataset().u32(STORAGE_ID).u16(format(file)).u16(0).u32(size > 0xFFFFFFFFL ? -1 : (int) size)
                .u16(0).u32(0).u32(0).u32(0).u32(0).u32(0).u32(0)
                .u32(parent.equals(root) ? 0 : handle(parent)).u16(folder ? 1 : 0).u32(0).u32(0)
                .string(file.getName()).string(date).string(date).string("");
    }

    private static int format(File file) {
        if (file.isDirectory()) {
            return 0x3001;
        }
        String name = file.getName().toLowerCase(Locale.US);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "txt": return 0x3004;
            case "mp3": return 0x3009;
            case "jpg":
            case "jpeg": return 0x3801;
            case "gif": return 0x3807;
            case "png": return 0x380B;
            case "mp4": return 0xB982;
            default: return 0x3000;
        }
    }

    private int handle(File file) {
        Integer handle = handles.get(file);
        if (handle == null) {
            objects.add(file);
            handle = objects.size();
            handles.put(file, handle);
        }
        return handle;
    }

    private File object(int handle) {
        if (handle < 1 || handle > objects.size()) {
            return null;
        }
        File file = objects.get(handle - 1);
        return file.exists() ? file : null;
    }

    private static byte[] container(int type, int code, int tid, byte[] payload) {
        ByteBuffer c = ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        c.putInt(12 + payload.length).putShort((short) type).putShort((short) code).putInt(tid).put(payload);
        return c.array();
    }

    /** A PTP dataset being written: little-endian values and PTP strings. */
    private static final class Dataset extends ByteArrayOutputStream {
        Dataset u16(int v) {
            write(v);
            write(v >> 8);
            return this;
        }

        Dataset u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Dataset u64(long v) {
            return u32((int) v).u32((int) (v >> 32));
        }

        Dataset string(String s) {
            if (s.isEmpty()) {
                write(0);
                return this;
            }
            write(s.length() + 1);
            for (int i = 0; i < s.length(); i++) {
                u16(s.charAt(i));
            }
            return u16(0);
        }
    }
}
