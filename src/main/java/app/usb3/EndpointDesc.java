/*
 * An endpoint descriptor that accepts only an InterfaceDesc as its parent, described from its
 * address, attribute and maximum packet size bytes.
 */
package app.usb3;

import java.nio.ByteBuffer;

public final class EndpointDesc extends ContainerDesc {
	public static final String[] TRANSFER_TYPES = {"Control", "Isoc", "Bulk", "Int"};
	
	@Override
	public final boolean accepts(final ContainerDesc parent) {
		final boolean accepted = parent instanceof InterfaceDesc;
		return accepted;
	}
	
	public final int getAddress() {
		final byte address = buffer.get(2);
		return address & 255;
	}
	
	@Override
	public final String toString() {
		final StringBuilder stringBuilder = new StringBuilder("Endpoint #");
		stringBuilder.append(getAddress() & 15);
		stringBuilder.append(" Dir: ");
		if ((getAddress() & 128) != 128) {
			stringBuilder.append('O');
		} else {
			stringBuilder.append('I');
		}
		stringBuilder.append(" Type: ");
		final ByteBuffer buffer = this.buffer;
		// The low two bits of byte 3 index TRANSFER_TYPES, so the index is always in the range 0
		// to 3.
		final int transferType = buffer.get(3) & 3;
		String transferTypeName = EndpointDesc.TRANSFER_TYPES[transferType];
		stringBuilder.append(transferTypeName);
		stringBuilder.append(" Max: ");
		// Example: a size field of 0x1400 gives 2 from its top bits and 1024 from its low 11 bits,
		// printed as 3x1024=3072.
		if (transferType == 1) {
			// Isochronous: bits above 10 give the extra transactions per interval
			stringBuilder.append(((buffer.getShort(4) & 65535) >> 11) + 1);
			stringBuilder.append('x');
			stringBuilder.append(buffer.getShort(4) & 2047);
			stringBuilder.append('=');
			final int transactions = ((buffer.getShort(4) & 65535) >> 11) + 1;
			stringBuilder.append((buffer.getShort(4) & 2047) * transactions);
		} else {
			stringBuilder.append(buffer.getShort(4) & 65535);
		}
		return stringBuilder.toString();
	}
	
	public EndpointDesc(final ByteBuffer buffer) {
		super(buffer);
	}
}
