/*
 * A Drawable.Callback that either forwards to another callback or redirects to an
 * AnimatedVectorDrawableCompat, depending on mode. Mode 0, set by the no-argument constructor,
 * passes schedule and unschedule calls to target when it is set and drops invalidations. Mode 1
 * turns each callback into the compat drawable's own invalidateSelf, scheduleSelf or
 * unscheduleSelf.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

public final class CallbackDelegate implements Drawable.Callback {
	/**
	 * Stays null in mode 0 until a caller assigns a Drawable.Callback; in mode 1 it holds the
	 * compat drawable.
	 */
	public Object target;
	public final int mode;
	
	public CallbackDelegate() {
		this.mode = 0;
	}
	
	public CallbackDelegate(final AnimatedVectorDrawableCompat delegate) {
		this.mode = 1;
		target = delegate;
	}
	
	private void ignoreDrawable(final Drawable drawable) {}
	
	@Override
	public final void invalidateDrawable(final Drawable drawable) {
		if (mode != 0) {
			final AnimatedVectorDrawableCompat image = (AnimatedVectorDrawableCompat) target;
			image.invalidateSelf();
		}
	}
	
	@Override
	public final void scheduleDrawable(final Drawable drawable, final Runnable runnable, final long when) {
		if (mode != 0) {
			final AnimatedVectorDrawableCompat image = (AnimatedVectorDrawableCompat) target;
			image.scheduleSelf(runnable, when);
		} else {
			final Drawable.Callback callback = (Drawable.Callback) target;
			if (callback != null) {
				callback.scheduleDrawable(drawable, runnable, when);
			}
		}
	}
	
	@Override
	public final void unscheduleDrawable(final Drawable drawable, final Runnable runnable) {
		if (mode != 0) {
			final AnimatedVectorDrawableCompat image = (AnimatedVectorDrawableCompat) target;
			image.unscheduleSelf(runnable);
		} else {
			final Drawable.Callback callback = (Drawable.Callback) target;
			if (callback != null) {
				callback.unscheduleDrawable(drawable, runnable);
			}
		}
	}
}
