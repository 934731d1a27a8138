package app.fragment;

import checks.ParamChecks;

import androidx.fragment.app.Fragment;

public abstract class FragmentException extends RuntimeException
{
	public final Fragment fragment;
	
	/**
	 * A null fragment is rejected; a null message is allowed.
	 */
	public FragmentException(Fragment fragment, String message) {
		super(message);
		ParamChecks.checkNotNull(fragment, "fragment");
		this.fragment = fragment;
	}
}
