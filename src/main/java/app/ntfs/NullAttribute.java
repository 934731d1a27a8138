/*
 * Marks the end of an attribute sequence; it has no header and ignores payload sizes.
 */
package app.ntfs;

import java.nio.ByteBuffer;

public final class NullAttribute extends Attribute {

	public NullAttribute(int type, ByteBuffer buffer) {
		super(type, buffer);
	}

	@Override
	public final short getHeaderSize() {
		return 0;
	}

	@Override
	public final void setPayloadSize(int payloadSize) {
	}
}
