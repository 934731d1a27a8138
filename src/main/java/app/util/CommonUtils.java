/*
 * Static Android helpers: building coroutine channels from capacity codes, turning a Play services
 * Task into a suspending call, running a coroutine block and completing its job, formatting
 * durations, making log tags, reading theme attributes, toggling layout suppression, and
 * converting plain values into measurement value objects. Two pieces of state are shared across
 * calls: appContext and instantAppFlag cache the instant-app answer under the class lock, and
 * sUseSuppressLayoutApi turns off after the first failed call. The abstract methods are hooks for
 * subclasses, and none of the static helpers calls them.
 */
package app.util;

import kotlin.jvm.internal.TypeIntrinsics;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.JobSupportKt;

import kotlinx.coroutines.channels.BufferedChannel;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.ConflatedBufferedChannel;

import kotlinx.coroutines.internal.ScopeCoroutine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.google.android.gms.internal.measurement.d_2;
import com.google.android.gms.internal.measurement.e_2;
import com.google.android.gms.internal.measurement.k_2;
import com.google.android.gms.internal.measurement.w1;

import kotlin.coroutines.intrinsics.IntrinsicsKt;
import com.google.android.gms.tasks.Task;

import app.text.ErrorMessages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import androidx.appcompat.widget.ResourceManagerInternal;

import kotlinx.coroutines.CompletedExceptionally;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

public abstract class CommonUtils {
    /**
     * Application context the cached instantAppFlag belongs to; it is compared by identity, so a
     * different context object forces a recomputation.
     */
    public static Context appContext = null;
    /**
     * Cached result of isInstantApp2; null means no answer is cached.
     */
    public static Boolean instantAppFlag = null;
    /**
     * Starts true and is cleared after the first NoSuchMethodError in setSuppressLayout; nothing
     * sets it back.
     */
    public static boolean sUseSuppressLayoutApi = true;
    
    public static final void checkToIndex(int toIndex, int size) {
        // toIndex is an exclusive bound, so with size 5 a toIndex of 5 passes and 6 throws.
        // Negative values are not checked here.
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        } else {
            return;
        }
    }
    
    /**
     * Capacity codes: -2 uses the default size, -1 is conflated, and 0 and other positive values
     * are used as given. Integer.MAX_VALUE always yields a BufferedChannel, whatever the overflow
     * strategy.
     */
    public static BufferedChannel createChannel(int capacity, BufferOverflow onBufferOverflow, int flags) {
        BufferOverflow suspend = BufferOverflow.SUSPEND;
        // flag bit 2 selects the default overflow strategy
        if ((flags & 2) != 0) {
            onBufferOverflow = suspend;
        }
        // Worked cases: (10, DROP_LATEST) gives ConflatedBufferedChannel(10, DROP_LATEST), (10,
        // SUSPEND) gives BufferedChannel(10), and (-1, DROP_OLDEST) throws unless flag bit 2 has
        // already turned the strategy into SUSPEND.
        if (capacity != -2) {
            if (capacity != -1) {
                if (capacity != 0) {
                    if (capacity != Integer.MAX_VALUE) {
                        if (onBufferOverflow == suspend) {
                            return new BufferedChannel(capacity, null);
                        }
                        return new ConflatedBufferedChannel(capacity, onBufferOverflow, null);
                    }
                    return new BufferedChannel(Integer.MAX_VALUE, null);
                }
                // Zero capacity stays zero only with SUSPEND. Any other strategy gets one slot in
                // a ConflatedBufferedChannel.
                if (onBufferOverflow == suspend) {
                    return new BufferedChannel(0, null);
                }
                return new ConflatedBufferedChannel(1, onBufferOverflow, null);
            }
            if (onBufferOverflow != suspend) {
                throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
            }
            // Conflated means one slot in which each new element replaces the stored one, hence
            // capacity 1 with DROP_OLDEST.
            return new ConflatedBufferedChannel(1, BufferOverflow.DROP_OLDEST, null);
        }
        if (onBufferOverflow == suspend) {
            Object unused = Channel.Factory;
            Channel.Factory.getClass();
            return new BufferedChannel(Channel.Factory.getCHANNEL_DEFAULT_CAPACITY$kotlinx_coroutines_core(), null);
        }
        // The default capacity works the same way: a non-SUSPEND strategy gets one slot instead of
        // the default capacity.
        return new ConflatedBufferedChannel(1, onBufferOverflow, null);
    }

    /**
     * If the task is already complete, its outcome is returned synchronously. Its exception is
     * rethrown unchecked, a cancelled task throws CancellationException, and otherwise its result
     * is returned.
     */
    public static final Object awaitTask(Task task, Continuation continuation) {
		if (!task.isComplete()) {
            // Otherwise a completion listener resumes this cancellable continuation. getResult()
            // may return the suspension marker instead of a value.
            CancellableContinuationImpl cancellable = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
            cancellable.initCancellability();
            // Runnable::run executes the listener on whichever thread completes the task. As in
            // the synchronous path, an exception wins over cancellation, and cancellation passes a
            // null cause.
            task.addOnCompleteListener(Runnable::run, done -> {
                Exception e = done.getException();
                if (e != null) cancellable.resumeWith(kotlin.ResultKt.createFailure(e));
                else if (done.isCanceled()) cancellable.cancel(null);
                else cancellable.resumeWith(done.getResult());
            });
            return cancellable.getResult();
        }
        // The exception is checked before cancellation, so a failed task reports its exception
        // even if it is also cancelled.
        Exception exception = task.getException();
        if (exception != null) {
            throw sneakyThrow(exception);
        } else if (!task.isCanceled()) {
            return task.getResult();
        } else {
            throw new CancellationException("Task " + task + " was cancelled normally.");
        }
    }

    public static String formatDuration(long millis) {
        if (millis >= 0) {
            // Splits the time into milliseconds, seconds, minutes and hours; the milliseconds are
            // computed but never printed. For example, 3,723,456 ms gives "1:02:03", 83,000 ms
            // gives "01:23" with no hour field, and 0 gives "00:00".
            short[] parts = {(short) ((int) (millis % 1000)), (short) ((int) ((millis / 1000) % 60)), (short) ((int) ((millis / 60000) % 60)), (short) ((int) (millis / 3600000))};
            StringBuilder sb = new StringBuilder();
            if (parts[3] > 0) {
                sb.append(parts[3]);
                sb.append(':');
            }
            sb.append(twoDigitString(parts[2]));
            sb.append(':');
            sb.append(twoDigitString(parts[1]));
            return sb.toString();
        } else {
            throw new IllegalArgumentException("Negative millis: " + millis);
        }
    }

    public static Drawable getDrawableForAttr(Context context, int i) {
        return ResourceManagerInternal.get().getDrawable(context, i);
    }

    public static String makeLogTag(String str) {
        String a = "TRuntime.".concat(str);
        // Before API 26, Log.isLoggable rejects tags longer than 23 characters, so only there is
        // the prefixed tag cut to 23. A 20-character name grows to 29 characters and is truncated
        // on API 25.
        if (Build.VERSION.SDK_INT >= 26 || a.length() <= 23) {
            return a;
        }
        return a.substring(0, 23);
    }

    public static void logDebug(String str, String str2, Object obj) {
        // The message is formatted only when DEBUG logging is enabled for the tag, so disabled
        // calls skip formatting. The tag is built once for the check and again for the log call.
        if (Log.isLoggable(makeLogTag(str), 3)) {
            Log.d(makeLogTag(str), String.format(str2, obj));
        }
    }

    /**
     * The result is cached per application context and recomputed when the context changes. When
     * PlatformVersion.isAtLeastO() holds it asks the PackageManager; otherwise it probes for the
     * InstantAppsRuntime
     * class.
     */
    public static synchronized boolean isInstantApp2(Context context) {
        boolean z;
        synchronized (CommonUtils.class) {
            Context applicationContext = context.getApplicationContext();
            if (appContext == null || instantAppFlag == null || appContext != applicationContext) {
                // Clearing the flag first means that if the PackageManager call throws, no old
                // answer stays cached, and appContext is not updated.
                instantAppFlag = null;
                if (com.google.android.gms.common.util.PlatformVersion.isAtLeastO()) {
                    instantAppFlag = applicationContext.getPackageManager().isInstantApp();
                } else {
                    try {
                        // The probe uses the given context's class loader. Finding the class at
                        // all counts as an instant app.
                        context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                        instantAppFlag = true;
                    } catch (ClassNotFoundException e) {
                        instantAppFlag = false;
                    }
                }
                appContext = applicationContext;
            }
            // The Boolean is auto-unboxed. It is non-null here because every branch above either
            // sets it or throws.
            z = instantAppFlag;
        }
        return z;
    }

    public static TypedValue resolveTypedValue(Context context, int i) {
        TypedValue typedValue = new TypedValue();
        // resolveRefs is true, so attribute references are followed to the final value. A missing
        // attribute yields null rather than an empty TypedValue.
        if (context.getTheme().resolveAttribute(i, typedValue, true)) {
            return typedValue;
        }
        return null;
    }

    public static boolean getBooleanAttr(Context context, int i, boolean z) {
        TypedValue resolveTypedValue = resolveTypedValue(context, i);
        // Type 18 is TypedValue.TYPE_INT_BOOLEAN, and such a value is true when its data is
        // nonzero. Any other type, or a missing attribute, returns the default z.
        if (resolveTypedValue != null && resolveTypedValue.type == 18) {
            return resolveTypedValue.data != 0;
        }
        return z;
    }

    public static TypedValue getRequiredTypedValue(int i, Context context, String str) {
        TypedValue resolveTypedValue = resolveTypedValue(context, i);
        if (resolveTypedValue != null) {
            return resolveTypedValue;
        }
        throw new IllegalArgumentException(String.format("%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).", new Object[]{str, context.getResources().getResourceName(i)}));
    }

    public static final Object runCoroutineBlock(ScopeCoroutine coroutine, ScopeCoroutine receiver, Function2 block) {
        Object result;
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        try {
            // Checks that block can be used as a two-argument function before invoking it with
            // receiver, passing coroutine as its continuation.
            TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2);
            result = block.invoke(receiver, coroutine);
        } catch (Throwable th) {
            // A throw from the block becomes a failed result instead of propagating, so the
            // job-completion step below handles it.
            result = new CompletedExceptionally(th, false);
        }
        if (result == suspended) {
            return suspended;
        }
        // The job moves toward completion with the result. While children are still running, the
        // caller gets the suspension marker and the job finishes later. An exceptional final state
        // is rethrown; otherwise the unboxed value is returned.
        Object state = coroutine.makeCompletingOnce$kotlinx_coroutines_core(result);
        if (state == JobSupportKt.COMPLETING_WAITING_CHILDREN) {
            return suspended;
        }
        if (state instanceof CompletedExceptionally) {
            throw sneakyThrow(((CompletedExceptionally) state).cause);
        }
        return JobSupportKt.unboxState(state);
    }

    public static void setSuppressLayout(ViewGroup viewGroup, boolean z) {
        // From API 29 suppressLayout is public and called directly. Below that the method may be
        // absent: the first NoSuchMethodError clears sUseSuppressLayoutApi, and later calls on
        // those versions do nothing.
        if (Build.VERSION.SDK_INT >= 29) {
            viewGroup.suppressLayout(z);
        } else if (sUseSuppressLayoutApi) {
            try {
                viewGroup.suppressLayout(z);
            } catch (NoSuchMethodError e) {
                sUseSuppressLayoutApi = false;
            }
        }
    }
    
    /**
     * Hooks for subclasses; none of the static helpers in this class calls them.
     */
    public abstract InputFilter[] applyInputFilters(InputFilter[] inputFilterArr);

    public abstract void applyAppearance(Object appearance);

    public abstract void applyScale(Object view, float x, float y);

    public abstract boolean isCompact();

    public abstract void onError(Throwable th);

    public abstract void setAllCapsEnabled(boolean z);

    public abstract void setSingleLine(boolean z);

    public abstract TransformationMethod wrapTransformation(TransformationMethod transformationMethod);
        
    public static String twoDigitString(short s) {
        String ds = Short.toString(s);
        // formatDuration passes values from 0 to 59, so the string has one or two characters. "7"
        // gets the prefix "0" from "000".substring(0, 1), and ErrorMessages.m combines the two. A
        // three-character string would make the substring end negative and throw.
        return ds.length() == 2 ? ds : ErrorMessages.m("000".substring(0, 2 - ds.length()), ds);
    }

    public static com.google.android.gms.internal.measurement.n_2 toEntityValue(w1 entity) {
        // A null entity maps to n_2.h, which differs from the n_2.i that toMeasurementValue
        // returns for null.
        if (entity == null) {
            return com.google.android.gms.internal.measurement.n_2.h;
        }
        // x() is shifted down by one before dispatch, so x() values 2, 3, 4 and 5 pick the four
        // branches, and 5 converts each element of p() recursively. Any other value, including 1,
        // throws.
        int x = entity.x() - 1;
        if (x == 1) {
            if (entity.r()) {
                return new com.google.android.gms.internal.measurement.q_2(entity.s());
            }
            return com.google.android.gms.internal.measurement.n_2.o;
        } else if (x == 2) {
            if (entity.v()) {
                return new com.google.android.gms.internal.measurement.g_2(Double.valueOf(entity.w()));
            }
            return new com.google.android.gms.internal.measurement.g_2((Double) null);
        } else if (x == 3) {
            if (entity.t()) {
                return new e_2(Boolean.valueOf(entity.u()));
            }
            return new e_2((Boolean) null);
        } else if (x == 4) {
            List items = entity.p();
            ArrayList arrayList = new ArrayList();
            Iterator it = items.iterator();
            while (it.hasNext()) {
                arrayList.add(toEntityValue((w1) it.next()));
            }
            return new com.google.android.gms.internal.measurement.o_2(entity.q(), arrayList);
        } else {
            throw new IllegalArgumentException("Unknown type found. Cannot convert entity");
        }
    }
    
    public static com.google.android.gms.internal.measurement.n_2 toMeasurementValue(Object obj) {
        if (obj == null) {
            return com.google.android.gms.internal.measurement.n_2.i;
        }
        if (obj instanceof String) {
            return new com.google.android.gms.internal.measurement.q_2((String) obj);
        }
        if (obj instanceof Double) {
            return new com.google.android.gms.internal.measurement.g_2((Double) obj);
        }
        if (obj instanceof Long) {
            // Long and Integer both become Double, so longs beyond 2^53 lose precision: 2^53 + 1
            // becomes 2^53. Float, Short and other types match nothing and reach the final throw.
            return new com.google.android.gms.internal.measurement.g_2(Double.valueOf(((Long) obj).doubleValue()));
        }
        if (obj instanceof Integer) {
            return new com.google.android.gms.internal.measurement.g_2(Double.valueOf(((Integer) obj).doubleValue()));
        }
        if (obj instanceof Boolean) {
            return new e_2((Boolean) obj);
        }
        if (obj instanceof Map) {
            k_2 mapValue = new k_2();
            Map map = (Map) obj;
            for (Object key : map.keySet()) {
                // The value is converted before the key is checked, so an unsupported value under
                // a null key still throws. Entries with a null key are otherwise dropped, and
                // non-string keys use toString, so Integer 7 becomes "7".
                com.google.android.gms.internal.measurement.n_2 entityValue = toMeasurementValue(map.get(key));
                if (key != null) {
                    if (!(key instanceof String)) {
                        key = key.toString();
                    }
                    mapValue.i((String) key, entityValue);
                }
            }
            return mapValue;
        } else if (obj instanceof List) {
            d_2 listValue = new d_2();
            for (Object item : (List) obj) {
                // Items are converted recursively, so nested maps and lists become nested values
                // and unsupported nested types throw.
                com.google.android.gms.internal.measurement.n_2 entityValue3 = toMeasurementValue(item);
                listValue.o(listValue.m(), entityValue3);
            }
            return listValue;
        } else {
            throw new IllegalArgumentException("Invalid value type");
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased at runtime, so checked exceptions pass through unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(e), so the compiler
        // treats that path as ending.
        throw (T) throwable;
    }
    
}
