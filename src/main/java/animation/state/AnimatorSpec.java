/*
 * Builds a per-property description of an animation from an inflated animator resource or from a
 * list of animators. fromResource inflates the resource, takes the direct children of an
 * AnimatorSet or wraps a single animator in a list, and passes that list to fromAnimators. For
 * each ObjectAnimator, that method stores its PropertyValuesHolder array in valueHolders and
 * stores an AnimatorTiming in timings, both keyed by property name. The timing holds the delay,
 * the duration, a mapped interpolator and the repeat settings. Equality and hashing look only at
 * timings, so specs that differ only in their value holders compare equal.
 */
package animation.state;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

import androidx.collection.SimpleArrayMap;

import com.google.android.material.animation.AnimationUtils;

public final class AnimatorSpec
{
    /**
     * Maps property name to AnimatorTiming; a later animator for the same property replaces the
     * earlier entry.
     */
    public final SimpleArrayMap timings = new SimpleArrayMap(0);
    /**
     * Maps property name to that animator's PropertyValuesHolder array; not used by equals or
     * hashCode.
     */
    public final SimpleArrayMap valueHolders = new SimpleArrayMap(0);

    /**
     * Returns null when inflation yields null or when any exception is thrown, including the
     * IllegalArgumentException that fromAnimators raises for a child that is not an
     * ObjectAnimator, such as a nested AnimatorSet.
     */
    public static AnimatorSpec fromResource(Context c, int resId)
    {
        try
        {
            Animator animator = AnimatorInflater.loadAnimator(c, resId);
            if(animator instanceof AnimatorSet)
                return fromAnimators(((AnimatorSet) animator).getChildAnimations());
            if(animator != null)
            {
                ArrayList list = new ArrayList();
                list.add(animator);
                return fromAnimators(list);
            } else
            {
                return null;
            }
        }
        catch(Exception exception)
        {
            Integer.toHexString(resId);
        }
        return null;
    }

    /**
     * Throws IllegalArgumentException at the first element that is not an ObjectAnimator; an empty
     * list gives a spec with both maps empty.
     */
    public static AnimatorSpec fromAnimators(ArrayList animators)
    {
        AnimatorSpec spec = new AnimatorSpec();
        for(int i = 0; i < animators.size(); i++)
        {
            Animator animator = (Animator)animators.get(i);
            if(!(animator instanceof ObjectAnimator))
            {
                throw new IllegalArgumentException((new StringBuilder("Animator must be an ObjectAnimator: ")).append(animator).toString());
            }
            ObjectAnimator objectAnimator = (ObjectAnimator)animator;
            String propertyName = objectAnimator.getPropertyName();
            PropertyValuesHolder values[] = objectAnimator.getValues();
            spec.valueHolders.put(propertyName, values);
            String timingProperty = objectAnimator.getPropertyName();
            long startDelay = objectAnimator.getStartDelay();
            long duration = objectAnimator.getDuration();
            TimeInterpolator interpolator = objectAnimator.getInterpolator();
            // A null or accelerate-decelerate interpolator maps to fast-out-slow-in. Accelerate
            // and decelerate map to the shared AnimationUtils constants, and any other kind is
            // kept as is.
            if(!(interpolator instanceof AccelerateDecelerateInterpolator) && interpolator != null)
            {
                if(interpolator instanceof AccelerateInterpolator)
                    interpolator = AnimationUtils.FAST_OUT_LINEAR_IN_INTERPOLATOR;
                else
                if(interpolator instanceof DecelerateInterpolator)
                    interpolator = AnimationUtils.LINEAR_OUT_SLOW_IN_INTERPOLATOR;
            } else
                interpolator = AnimationUtils.FAST_OUT_SLOW_IN_INTERPOLATOR;
            AnimatorTiming timing = new AnimatorTiming();
            timing.repeatCount = 0;
            timing.repeatMode = 1;
            timing.delay = startDelay;
            timing.duration = duration;
            timing.interpolator = interpolator;
            // The animator's own repeat count and mode replace the 0 and 1 written just above.
            timing.repeatCount = objectAnimator.getRepeatCount();
            timing.repeatMode = objectAnimator.getRepeatMode();
            spec.timings.put(timingProperty, timing);
        }

        return spec;
    }

    public final boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(!(obj instanceof AnimatorSpec))
        {
            return false;
        } else
        {
            AnimatorSpec other = (AnimatorSpec)obj;
            return timings.equals(other.timings);
        }
    }

    public final int hashCode()
    {
        return timings.hashCode();
    }

    /**
     * Prints the identity hash in hex and the timings map, leaving out valueHolders.
     */
    public final String toString()
    {
        return (new StringBuilder("\n")).append(AnimatorSpec.class.getName()).append("{").append(Integer.toHexString(System.identityHashCode(this))).append(" timings: ").append(timings).append("}\n").toString();
    }
}
