/*
 * Cuts one descriptor out of a buffer that holds several descriptors, keeps a little-endian slice
 * of its bytes and moves the buffer past it.
 */
package app.usb3;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.text.ErrorMessages;

public class Descriptor {
	public final ByteBuffer buffer;
	
	public Descriptor(final ByteBuffer source) {
		// Byte 0 gives the length, read unsigned. For example, at position 10 with length 9 and
		// limit 100, the slice covers bytes 10 to 18 and the source ends at position 19; a length
		// that runs past the limit is cut at the limit.
		final int length = source.get(source.position()) & 0xff;
		if (length >= 3) {
			final int limit = source.limit();
			final int end = Math.min(source.position() + length, limit);
			// Restrict the source to this descriptor, slice it, then move past it
			((Buffer) source).limit(end);
			final ByteBuffer slice = source.slice();
			buffer = slice;
			slice.order(ByteOrder.LITTLE_ENDIAN);
			((Buffer) source).position(end);
			((Buffer) source).limit(limit);
		} else {
			throw new IllegalStateException(ErrorMessages.withNumber(length, "Descriptor too short: "));
		}
	}
	
	public boolean accepts(final ContainerDesc parent) {
		return true;
	}
	
	@Override
	public String toString() {
		return ErrorMessages.withNumber(buffer.get(1), "UsbDesc Type: ");
	}
}
