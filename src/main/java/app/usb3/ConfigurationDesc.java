/*
 * A configuration descriptor that holds child descriptors and accepts only a DeviceDesc as its
 * parent.
 */
package app.usb3;

import java.nio.ByteBuffer;

public final class ConfigurationDesc extends ContainerDesc {
	@Override
	public final boolean accepts(final ContainerDesc parent) {
		final boolean accepted = parent instanceof DeviceDesc;
		return accepted;
	}
	
	public ConfigurationDesc(final ByteBuffer buffer) {
		super(buffer);
	}
}
