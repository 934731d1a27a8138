/*
 * Read or write block command whose address and count are filled in for each transfer. mode picks
 * the layout: 0 stores a 32-bit address at byte 2 and a 16-bit block count at byte 7, and any
 * other value stores a 64-bit address at byte 2 and a 32-bit count at byte 10. Counts are
 * converted from bytes using shift. The block length passed to the base class is 20000.
 */
package app.usb.command;

public abstract class ReadWriteCommand extends Command {
    public final int mode;
    public final int shift;

    public ReadWriteCommand(byte[] cmd, byte lun, int shift, int mode) {
        super(cmd, lun, 20000);
        this.mode = mode;
        this.shift = shift;
    }

    public final void setAddressAndCount(int length, long address) {
        switch (this.mode) {
            case 0:
                // The tag keeps the byte length, and the count is in blocks: 4096 bytes with shift
                // 9 gives 8. The (int) cast keeps the low 32 bits of the address, and the short
                // must hold the count; LunChannel's largest chunk, 0x80000 bytes, is 1024 blocks
                // of 512.
                this.tag = length;
                this.buffer.putInt(2, (int) address);
                this.buffer.putShort(7, (short) (length >>> this.shift));
                return;
            default:
                this.setTag(length);
                // Absolute puts leave buffer's position unchanged.
                this.buffer.putLong(2, address);
                this.buffer.putInt(10, length >>> this.shift);
                return;
        }
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder().append(Integer.toHexString(this.buffer.get(0) & 0xFF)).append(" ");
        long address;
        switch (this.mode) {
            case 0:
                // The mask reads the 32-bit address as unsigned, so 0xFFFFFFFF prints as ffffffff
                // rather than as a negative number.
                address = ((long) this.buffer.getInt(2)) & 0xFFFFFFFFL;
                break;
            default:
                address = this.buffer.getLong(2);
                break;
        }
        StringBuilder sb2 = sb.append(Long.toHexString(address)).append(" ");
        int count;
        switch (this.mode) {
            case 0:
                count = this.buffer.getShort(7) & 0xFFFF;
                break;
            default:
                count = this.buffer.getInt(10);
                break;
        }
        // Example in mode 0: address 0x800, 8 blocks and tag 4096 give the opcode in hex followed
        // by 800 8 1000.
        return sb2.append(Integer.toHexString(count)).append(" ").append(Integer.toHexString(super.tag)).toString();
    }
}
