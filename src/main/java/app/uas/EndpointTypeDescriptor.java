package app.uas;

import app.usb3.ContainerDesc;
import app.usb3.Descriptor;
import app.usb3.EndpointDesc;

import java.nio.ByteBuffer;

/**
 * UAS pipe usage descriptor (type 0x24) that follows an endpoint descriptor. Byte 2 is the pipe
 * id: 1 command, 2 status, 3 data in, 4 data out.
 */
public final class EndpointTypeDescriptor extends Descriptor {
	public EndpointTypeDescriptor(final ByteBuffer buffer) {
		super(buffer);
	}

	@Override
	public boolean accepts(final ContainerDesc parent) {
		// Pipe usage belongs to the endpoint it follows.
		return parent instanceof EndpointDesc;
	}
}
