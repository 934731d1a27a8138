/*
 * Unchecked exception base that keeps the offending fragment, passing it through
 * Checks.checkNotNull before storing it.
 */
package app.fragment;

import app.util.Checks;

import androidx.fragment.app.Fragment;

public abstract class FragmentException extends RuntimeException
{
	public final Fragment fragment;
	
	public FragmentException(Fragment fragment, String message) {
		super(message);
		Checks.checkNotNull(fragment, "fragment");
		this.fragment = fragment;
	}
}
