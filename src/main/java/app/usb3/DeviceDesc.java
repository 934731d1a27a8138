/*
 * A container descriptor that accepts any parent; its text shows byte 4 in hex without padding,
 * for example 9 for a value of 9.
 */
package app.usb3;

import java.nio.ByteBuffer;

import app.text.ErrorMessages;

public final class DeviceDesc extends ContainerDesc {
	@Override
	public final String toString() {
		final String deviceClass = Integer.toHexString(buffer.get(4) & 255);
		return ErrorMessages.joinParts("Device (Class: 0x", deviceClass, ")");
	}
	
	public DeviceDesc(final ByteBuffer buffer) {
		super(buffer);
	}
}
