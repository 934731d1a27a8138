/*
 * Builds the Descriptor subclass that matches a descriptor type byte.
 */
package app.usb3;

import app.uas.EndpointTypeDescriptor;

import java.nio.ByteBuffer;

public final class DescriptorFactory {
	public final int type;
	
	public DescriptorFactory(int type) {
		this.type = type;
	}
	
	public final Descriptor create(final byte descriptorType, final ByteBuffer buffer) {
		// A factory with a non-zero type knows only type 36, which becomes an
		// EndpointTypeDescriptor; any other type gives null.
		if (type != 0) {
			Descriptor descriptor;
			if (descriptorType != 36) {
				descriptor = null;
			} else {
				descriptor = new EndpointTypeDescriptor(buffer);
			}
			return descriptor;
		} else if (descriptorType != 2) {
			if (descriptorType != 11) {
				if (descriptorType != 36) {
					if (descriptorType != 48) {
						if (descriptorType != 4) {
							if (descriptorType != 5) {
								final Descriptor descriptor = new Descriptor(buffer);
								return descriptor;
							} else {
								final Descriptor descriptor = new EndpointDesc(buffer);
								return descriptor;
							}
						} else {
							final Descriptor descriptor = new InterfaceDesc(buffer);
							return descriptor;
						}
					} else {
						final Descriptor descriptor = new TypedDescriptor(1, buffer);
						return descriptor;
					}
				} else {
					final Descriptor descriptor = new TypedDescriptor(0, buffer);
					return descriptor;
				}
			} else {
				final Descriptor descriptor = new TypedDescriptor(2, buffer);
				return descriptor;
			}
		} else {
			final Descriptor descriptor = new ConfigurationDesc(buffer);
			return descriptor;
		}
	}
}
