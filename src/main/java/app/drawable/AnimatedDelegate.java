/*
 * Starts and stops an Animatable for a DrawableTransition, and the kind decides how each call is
 * made. Kind 0 calls the Animatable interface directly. Any other kind casts the object to
 * AnimatedVectorDrawableCompat first, so those kinds must be given one.
 */
package app.drawable;

import android.graphics.drawable.Animatable;

import transitions.DrawableTransition;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

public final class AnimatedDelegate extends DrawableTransition {
    public final int kind;
    public final Animatable animatable;

    public AnimatedDelegate(Animatable animatable, int kind) {
        super();
        this.kind = kind;
        this.animatable = animatable;
    }

    @Override
    public final void start() {
        switch (this.kind) {
            case 0 -> {
                Animatable target = this.animatable;
                target.start();
            }
            default -> {
                // A ClassCastException is thrown here if the animatable is not an
                // AnimatedVectorDrawableCompat.
                AnimatedVectorDrawableCompat image = (AnimatedVectorDrawableCompat) this.animatable;
                image.start();
            }
        }
    }

    @Override
    public final void stop() {
        switch (this.kind) {
            case 0 -> {
                Animatable target = this.animatable;
                target.stop();
            }
            default -> {
                AnimatedVectorDrawableCompat image = (AnimatedVectorDrawableCompat) this.animatable;
                image.stop();
            }
        }
    }
}
