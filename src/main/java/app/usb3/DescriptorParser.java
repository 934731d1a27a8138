/*
 * Holds parser state: a type-0 default factory, an optional class factory, class factories keyed
 * by integer, and a list of parent containers. TAG is the simple name of InterfaceDesc.
 */
package app.usb3;

import java.util.ArrayList;
import java.util.HashMap;

public final class DescriptorParser {
	public static final String TAG;
	public DescriptorFactory classFactory;
	public final DescriptorFactory defaultFactory = new DescriptorFactory(0);
	public final HashMap<Integer, DescriptorFactory> classFactories = new HashMap<>();
	public final ArrayList<ContainerDesc> parents = new ArrayList<>();
	
	static {
		final String simpleName = InterfaceDesc.class.getSimpleName();
		TAG = simpleName;
	}
}
