package app.device;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Stand-in for a USB mass-storage drive (bulk-only transport, SCSI transparent command set) that
 * serves a disk-image file: a command block comes in on the bulk OUT pipe, the data goes in or out,
 * the status block goes out on the bulk IN pipe. It answers INQUIRY, TEST UNIT READY, READ
 * CAPACITY (10/16), MODE SENSE (6), REQUEST SENSE, READ/WRITE (10/16) and REPORT LUNS, and the
 * class and standard control requests of the interface and its endpoints. A failing command stalls
 * its data pipe and reports CHECK CONDITION with sense data, as a drive does. A command block that
 * is not valid (its signature isn't "USBC" or it isn't 31 bytes long) stalls the bulk IN and OUT
 * pipes until the host does reset recovery (the class reset, then CLEAR_FEATURE on both), as the
 * bulk-only transport requires (6.6.1); the app writes a value derived from its signing
 * certificate into that signature. {@link #execute} reaches the SCSI command set directly, without
 * the bulk-only transport.
 */
public final class MassStorageDrive implements UsbTarget {
    public static final int BLOCK_SIZE = 512;
    public static final int IN_ENDPOINT = 0x81;
    public static final int OUT_ENDPOINT = 0x02;

    private static final int COMMAND = 0, DATA_IN = 1, DATA_OUT = 2, STATUS = 3;

    private final RandomAccessFile image;
    private final long blocks;
    private final boolean writeProtected;
    /** opcode -> {sense key, ASC, ASCQ}: commands this drive answers with a failure. */
    private final HashMap<Integer, int[]> failures = new HashMap<>();

    private int phase = COMMAND;
    private final byte[] tag = new byte[4];
    private long expected;
    private long transferred;
    private int status;
    private byte[] dataIn;
    private long writeOffset;
    private boolean inStalled, outStalled;
    /** An invalid command block came: the pipes stay stalled until a Bulk-Only Mass Storage Reset. */
    private boolean invalid;
    private boolean write;
    private int senseKey, asc, ascq;

    public MassStorageDrive(File imageFile, boolean writeProtected) throws IOException {
        this.image = new RandomAccessFile(imageFile, writeProtected ? "r" : "rw");
        this.blocks = image.length() / BLOCK_SIZE;
        this.writeProtected = writeProtected;
    }

    /**
     * From now on the drive answers the command with this opcode with CHECK CONDITION and the
     * given sense (for example 0x28 READ(10) with MEDIUM ERROR 3/0x11/0).
     */
    public synchronized void failCommand(int opcode, int key, int additionalCode, int qualifier) {
        failures.put(opcode & 0xFF, new int[]{key, additionalCode, qualifier});
    }

    public synchronized void close() throws IOException {
        image.close();
    }

    /**
     * One bulk transfer; returns the bytes moved or -1 for a stalled pipe or a protocol error.
     */
    public synchronized int bulkTransfer(int endpoint, byte[] buffer, int offset, int length) {
        if ((endpoint & 0x80) != 0) {
            if (inStalled) {
                return -1;
            }
            if (phase == DATA_IN) {
                int n = (int) Math.min(length, dataIn.length - transferred);
                System.arraycopy(dataIn, (int) transferred, buffer, offset, n);
                transferred += n;
                if (transferred == dataIn.length) {
                    phase = STATUS;
                }
                return n;
            }
            if (phase == STATUS && length >= 13) {
                ByteBuffer csw = ByteBuffer.wrap(buffer, offset, 13).order(ByteOrder.LITTLE_ENDIAN);
                csw.putInt(0x53425355).put(tag).putInt((int) (expected - transferred))
                        .put((byte) status);
                phase = COMMAND;
                return 13;
            }
            return -1;
        }
        if (outStalled) {
            return -1;
        }
        if (phase == DATA_OUT) {
            int n = (int) Math.min(length, expected - transferred);
            try {
                image.seek(writeOffset + transferred);
                image.write(buffer, offset, n);
            } catch (IOException e) {
                fail(3, 0x0C, 0); // MEDIUM ERROR, write error
                outStalled = true;
                phase = STATUS;
                return -1;
            }
            transferred += n;
            if (transferred == expected) {
                phase = STATUS;
            }
            return n;
        }
        if (phase == COMMAND) {
            ByteBuffer cbw = ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
            if (length == 31 && cbw.getInt(0) == 0x43425355) { // dCBWSignature "USBC"
                command(cbw);
                return 31;
            }
            // Not a valid CBW: the packet is taken, then both pipes stall until reset recovery.
            invalid = inStalled = outStalled = true;
            return length;
        }
        return -1;
    }

    /**
     * Runs one SCSI command block with its data (data.length bytes, in from the drive or out to
     * it) straight on the command set, without the bulk-only transport. Returns the bytes moved, or
     * -1 for CHECK CONDITION (its sense is kept for REQUEST SENSE).
     */
    public synchronized int execute(byte[] cdb, byte[] data, boolean in) {
        expected = data.length;
        byte[] reply = run(Arrays.copyOf(cdb, 16));
        if (status != 0) {
            return -1;
        }
        if (write && !in) {
            try {
                image.seek(writeOffset);
                image.write(data);
            } catch (IOException e) {
                fail(3, 0x0C, 0); // MEDIUM ERROR, write error
                return -1;
            }
            return data.length;
        }
        if (reply == null || !in) {
            return 0;
        }
        int n = Math.min(reply.length, data.length);
        System.arraycopy(reply, 0, data, 0, n);
        return n;
    }

    /**
     * The control requests of the bulk-only class and the standard ones the host sends.
     */
    public synchronized int controlTransfer(int requestType, int request, int value, int index,
                                            byte[] buffer, int length) {
        if (requestType == 0xA1 && request == 0xFE && length >= 1) { // GET MAX LUN
            buffer[0] = 0;
            return 1;
        }
        if (requestType == 0x21 && request == 0xFF) { // Bulk-Only Mass Storage Reset
            phase = COMMAND;
            invalid = false;
            return 0;
        }
        if (requestType == 0x02 && request == 0x01) { // CLEAR_FEATURE(ENDPOINT_HALT)
            if (invalid) {
                return 0; // the halt stays until the reset
            } else if ((index & 0x80) != 0) {
                inStalled = false;
            } else {
                outStalled = false;
            }
            return 0;
        }
        if (requestType == 0x82 && request == 0x00 && length >= 2) { // GET_STATUS of an endpoint
            buffer[0] = (byte) (((index & 0x80) != 0 ? inStalled : outStalled) ? 1 : 0);
            buffer[1] = 0;
            return 2;
        }
        if (requestType == 0x81 && request == 0x00 && length >= 2) { // GET_STATUS of the interface
            buffer[0] = 0;
            buffer[1] = 0;
            return 2;
        }
        if (requestType == 0x81 && request == 0x0A && length >= 1) { // GET_INTERFACE
            buffer[0] = 0;
            return 1;
        }
        return -1;
    }

    private void command(ByteBuffer cbw) {
        cbw.position(4);
        cbw.get(tag);
        expected = cbw.getInt(8) & 0xFFFFFFFFL;
        boolean in = (cbw.get(12) & 0x80) != 0;
        int cdbLength = cbw.get(14) & 0x1F;
        byte[] cdbBytes = new byte[16];
        cbw.position(15);
        cbw.get(cdbBytes, 0, Math.min(cdbLength, 16));
        transferred = 0;
        dataIn = null;
        byte[] reply = run(cdbBytes);
        if (status != 0) {
            // A failed command moves no data: the expected data pipe stalls, the status follows.
            if (expected > 0) {
                if (in) {
                    inStalled = true;
                } else {
                    outStalled = true;
                }
            }
            phase = STATUS;
        } else if (write && expected > 0) {
            phase = DATA_OUT;
        } else if (reply != null && expected > 0 && in) {
            int n = (int) Math.min(reply.length, expected);
            dataIn = new byte[n];
            System.arraycopy(reply, 0, dataIn, 0, n);
            phase = DATA_IN;
        } else {
            phase = STATUS;
        }
    }

    /**
     * Runs a 16-byte command block on the image for a transfer of expected bytes: sets status (and
     * the sense), write and writeOffset; returns the data-in reply or null.
     */
    private byte[] run(byte[] cdbBytes) {
        ByteBuffer cdb = ByteBuffer.wrap(cdbBytes); // big-endian fields
        status = 0;
        write = false;
        int opcode = cdb.get(0) & 0xFF;
        byte[] reply = null;
        int[] failure = failures.get(opcode);
        if (failure != null) {
            fail(failure[0], failure[1], failure[2]);
        } else {
            switch (opcode) {
                case 0x00: // TEST UNIT READY
                    break;
                case 0x03: // REQUEST SENSE
                    reply = new byte[18];
                    reply[0] = 0x70;
                    reply[2] = (byte) senseKey;
                    reply[7] = 10;
                    reply[12] = (byte) asc;
                    reply[13] = (byte) ascq;
                    senseKey = asc = ascq = 0;
                    break;
                case 0x12: // INQUIRY
                    reply = new byte[36];
                    reply[1] = (byte) 0x80; // removable
                    reply[2] = 4;
                    reply[3] = 2;
                    reply[4] = 31;
                    byte[] id = "STANDIN Disk image      1.00".getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(id, 0, reply, 8, id.length);
                    break;
                case 0x1A: // MODE SENSE(6): the header only, byte 2 bit 7 = write protect
                    reply = new byte[]{3, 0, (byte) (writeProtected ? 0x80 : 0), 0};
                    break;
                case 0x25: // READ CAPACITY(10)
                    reply = ByteBuffer.allocate(8).putInt((int) Math.min(blocks - 1, 0xFFFFFFFFL))
                            .putInt(BLOCK_SIZE).array();
                    break;
                case 0x9E: // SERVICE ACTION IN: READ CAPACITY(16)
                    if ((cdb.get(1) & 0x1F) != 0x10) {
                        fail(5, 0x24, 0);
                        break;
                    }
                    reply = ByteBuffer.allocate(32).putLong(blocks - 1).putInt(BLOCK_SIZE).array();
                    break;
                case 0xA0: // REPORT LUNS: one unit, LUN 0
                    reply = ByteBuffer.allocate(16).putInt(8).array();
                    break;
                case 0x28: // READ(10)
                case 0x88: // READ(16)
                case 0x2A: // WRITE(10)
                case 0x8A: { // WRITE(16)
                    boolean ten = opcode == 0x28 || opcode == 0x2A;
                    long lba = ten ? cdb.getInt(2) & 0xFFFFFFFFL : cdb.getLong(2);
                    long count = ten ? cdb.getShort(7) & 0xFFFF : cdb.getInt(10) & 0xFFFFFFFFL;
                    write = opcode == 0x2A || opcode == 0x8A;
                    if (lba + count > blocks || count * BLOCK_SIZE != expected) {
                        fail(5, 0x21, 0); // ILLEGAL REQUEST, LBA out of range
                    } else if (write && writeProtected) {
                        fail(7, 0x27, 0); // DATA PROTECT, write protected
                    } else if (write) {
                        writeOffset = lba * BLOCK_SIZE;
                    } else {
                        reply = new byte[(int) (count * BLOCK_SIZE)];
                        try {
                            image.seek(lba * BLOCK_SIZE);
                            image.readFully(reply);
                        } catch (IOException e) {
                            reply = null;
                            fail(3, 0x11, 0); // MEDIUM ERROR, unrecovered read error
                        }
                    }
                    break;
                }
                default:
                    fail(5, 0x20, 0); // ILLEGAL REQUEST, invalid command operation code
            }
        }
        return reply;
    }

    private void fail(int key, int code, int qualifier) {
        status = 1;
        senseKey = key;
        asc = code;
        ascq = qualifier;
    }
}
