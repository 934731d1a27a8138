/*
 * Reports a fragment being reused under an earlier ID. reportFragmentReuse checks both arguments
 * and wraps them in a FragmentReuseException. It passes that exception to logException, which does
 * its work only when FragmentManager logging is enabled at level 3. It then walks the fragment's
 * parent chain, whose result is always Policy.LAX.
 */
package app.fragment;

import app.util.Checks;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.strictmode.FragmentStrictMode.Policy;

public abstract class FragmentReuseHelper
{
	public static final Policy defaultInstance = Policy.LAX;
	
	/**
	 * Follows the parent chain, asking each added fragment for its parent manager; the result is
	 * always defaultInstance.
	 */
	public static Policy walkParents(Fragment fragment) {
		for (; fragment != null; fragment = fragment.getParentFragment()) {
			if (fragment.isAdded()) {
				fragment.getParentFragmentManager();
			}
		}
		return defaultInstance;
	}
	
	public static void logException(FragmentException exception) {
		if (FragmentManager.isLoggingEnabled(3)) {
			exception.fragment.getClass();
		}
	}
	
	public static final void reportFragmentReuse(Fragment fragment, String previousFragmentId) {
		Checks.checkNotNull(fragment, "fragment");
		Checks.checkNotNull(previousFragmentId, "previousFragmentId");
		// The message embeds the fragment's toString output followed by the previous ID.
		logException(new FragmentReuseException(fragment,
			"Attempting to reuse fragment " + fragment + " with previous ID " + previousFragmentId));
		walkParents(fragment).getClass();
	}
}
