/*
 * An interface descriptor that accepts only a ConfigurationDesc as its parent; its text shows the
 * interface number, class, subclass and alternate setting.
 */
package app.usb3;

import java.nio.ByteBuffer;

public final class InterfaceDesc extends ContainerDesc {
    @Override
    public final boolean accepts(final ContainerDesc parent) {
        final boolean accepted = parent instanceof ConfigurationDesc;
        return accepted;
    }

    @Override
    public final String toString() {
        final StringBuilder stringBuilder = new StringBuilder("Interface (#");
        // The number (byte 2) and class (byte 5) are masked to 0–255; the subclass (byte 6) and
        // alternate setting (byte 3) are appended as signed byte values.
        final byte number = buffer.get(2);
        stringBuilder.append(number & 255);
        stringBuilder.append(" Class: ");
        final byte interfaceClass = buffer.get(5);
        stringBuilder.append(interfaceClass & 255);
        stringBuilder.append(" Sub: ");
        stringBuilder.append(buffer.get(6));
        stringBuilder.append(" Alt: ");
        stringBuilder.append(buffer.get(3));
        String closing = ")";
        stringBuilder.append(closing);
        return stringBuilder.toString();
    }

    public InterfaceDesc(final ByteBuffer buffer) {
        super(buffer);
    }
}
