/*
 * Concrete FragmentException for fragment reuse; it only forwards the fragment and message to the
 * base constructor.
 */
package app.fragment;

import androidx.fragment.app.Fragment;

public final class FragmentReuseException extends FragmentException
{
	public FragmentReuseException(Fragment fragment, String message) {
		super(fragment, message);
	}
}
