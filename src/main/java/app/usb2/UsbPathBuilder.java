package app.usb2;

import android.hardware.usb.UsbDevice;

/**
 * Builds an identifier from a device name followed by up to three ':'-separated parts. The calls
 * must come in the fixed order appendInt (hex), then appendByte (decimal), then appendLong (hex),
 * each at most once. For example, appendInt(255), appendByte(3) and appendLong(4096) add
 * ":ff:3:1000".
 */
public final class UsbPathBuilder {
    public final StringBuilder path;
    /**
     * Counts the parts appended so far, 0 to 3. Each append checks it, so a call out of order or a
     * repeated call throws IllegalArgumentException.
     */
    public int step;

    public UsbPathBuilder(UsbDevice usbDevice) {
        this.path = new StringBuilder(usbDevice.getDeviceName());
    }

    public final void appendByte(byte b) {
        if (this.step != 1) {
            throw new IllegalArgumentException();
        }
        this.step++;
        // The byte is printed as a signed decimal, so (byte) 0x80 appears as -128.
        this.path.append(':').append((int) b);
    }

    public final void appendInt(int i) {
        if (this.step != 0) {
            throw new IllegalArgumentException();
        }
        this.step++;
        this.path.append(':').append(Integer.toHexString(i));
    }

    public final void appendLong(long j) {
        if (this.step != 2) {
            throw new IllegalArgumentException();
        }
        this.step++;
        this.path.append(':').append(Long.toHexString(j));
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        // Equality and the hash follow the current text, so both change after each append.
        if (obj instanceof UsbPathBuilder) {
            return this.path.toString().equals(((UsbPathBuilder) obj).path.toString());
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return this.path.toString().hashCode();
    }

    public final String toString() {
        return this.path.toString();
    }
}
