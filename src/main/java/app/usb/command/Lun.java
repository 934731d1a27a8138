/*
 * Describes one logical unit: a type byte, the inquiry header it reads status from, a flag, and
 * block geometry that subclasses supply through getBlockCount, getBlockSize and apply. Equality
 * and hashing use only the type and the block count, so the flag and the header do not affect
 * them.
 */
package app.usb.command;

public abstract class Lun {
    public final byte type;
    private final InquiryData header;
    private boolean flagged;

    public Lun(byte type, InquiryData header) {
        this.type = type;
        this.header = header;
    }

    public byte getStatus() {
        return this.header.data.get(0);
    }

    public long getTotalBytes() {
        // The block count is treated as the address of the last block, hence the plus one. For
        // example, a count of 1023 with 512-byte blocks gives 1024 × 512 = 524288 bytes.
        return (getBlockCount() + 1L) * (long) getBlockSize();
    }

    public boolean isReady() {
        return this.getStatus() == 0 || this.getStatus() == 0x0e;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Lun && this.type == ((Lun) obj).type && getBlockCount() == ((Lun) obj).getBlockCount();
    }

    @Override
    public int hashCode() {
        long count = getBlockCount();
        return 31 * this.type + (int) (count ^ (count >>> 32));
    }

    public boolean isInvalidRequest() {
        return this.getStatus() == 0x05;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public boolean isError() {
        // Byte 0 is signed, so any value from 0x80 to 0xFF reads as negative and counts as an
        // error.
        return this.header.data.get(0) < 0;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public abstract void apply(BlockInfo blockInfo);

    public abstract long getBlockCount();

    public abstract int getBlockSize();
}
