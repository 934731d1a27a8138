/*
 * One class that serves three descriptor shapes, chosen by kind, each with its own parent rule and
 * text.
 */
package app.usb3;

import java.nio.ByteBuffer;

public final class TypedDescriptor extends Descriptor {
	public final int kind;
	
	public TypedDescriptor(int kind, ByteBuffer buffer) {
		super(buffer);
		this.kind = kind;
	}
	
	@Override
	public boolean accepts(final ContainerDesc parent) {
		boolean accepted;
		// Kind 0 needs an InterfaceDesc parent and kind 2 a ConfigurationDesc parent; kind 1 and
		// any other kind accept every parent through Descriptor.
		switch (kind) {
			case 0: {
				accepted = parent instanceof InterfaceDesc;
				break;
			}
			case 2: {
				accepted = parent instanceof ConfigurationDesc;
				break;
			}
			default: {
				accepted = super.accepts(parent);
				break;
			}
		}
		return accepted;
	}
	
	@Override
	public final String toString() {
		StringBuilder builder;
		switch (kind) {
			case 1: {
				final ByteBuffer buffer = this.buffer;
				// Byte 2 is printed as a signed value, bytes 4 and 5 as an unsigned little-endian
				// size, and the low five bits of byte 3 as the stream field.
				builder = new StringBuilder("SS Companion MaxBurst=");
				builder.append(buffer.get(2));
				builder.append(", bytes=");
				builder.append(buffer.getShort(4) & 0xffff);
				builder.append(", streams(Bulk)=");
				builder.append(buffer.get(3) & 31);
				return builder.toString();
			}
			default: {
				// Reached for kind 2 and for any kind other than 0 and 1; it prints byte 4, then
				// byte 2 and byte 3, separated by a space and a comma.
				final ByteBuffer byteBuffer = buffer;
				builder = new StringBuilder("InterfaceAssociation class: ");
				final int functionClass = byteBuffer.get(4) & 0xff;
				final int firstInterface = byteBuffer.get(2) & 255;
				builder.append(functionClass);
				builder.append(" ");
				builder.append(firstInterface);
				builder.append(',');
				builder.append(byteBuffer.get(3) & 255);
				return builder.toString();
			}
			case 0: {
				final String simpleName = TypedDescriptor.class.getSimpleName();
				// The simple name is TypedDescriptor, which does not end in Desc, so it is kept
				// whole and followed by byte 2.
				final String name = simpleName.endsWith("Desc")
						? simpleName.substring(0, simpleName.length() - 4)
						: simpleName;
				final StringBuilder nameBuilder = new StringBuilder(name);
				nameBuilder.append(' ');
				nameBuilder.append(buffer.get(2));
				return nameBuilder.toString();
			}
		}
	}
}
