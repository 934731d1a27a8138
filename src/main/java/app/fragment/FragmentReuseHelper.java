package app.fragment;

import app.util.Checks;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.H_2;

public abstract class FragmentReuseHelper
{
	public static final Attribute defaultInstance = Attribute.DEFAULT;
	
	/**
	 * Follows the parent chain through N, calling L on each fragment where R holds; the result is
	 * always defaultInstance.
	 */
	public static Attribute walkParents(Fragment fragment) {
		for (; fragment != null; fragment = fragment.N) {
			if (fragment.R()) {
				fragment.L();
			}
		}
		return defaultInstance;
	}
	
	public static void logException(FragmentException exception) {
		if (H_2.G(3)) {
			exception.fragment.getClass();
		}
	}
	
	/**
	 * Both arguments must be non-null and are checked before the message is built.
	 */
	public static final void reportFragmentReuse(Fragment fragment, String previousFragmentId) {
		Checks.checkNotNull(fragment, "fragment");
		Checks.checkNotNull(previousFragmentId, "previousFragmentId");
		logException(new FragmentReuseException(fragment,
			"Attempting to reuse fragment " + fragment + " with previous ID " + previousFragmentId));
		walkParents(fragment).getClass();
	}
}
