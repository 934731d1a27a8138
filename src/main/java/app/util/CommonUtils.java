package app.util;

import A3.s_2;

import B1.u_2;

import I3.h_2;
import I3.z_2;

import K3.c;
import K3.f;
import K3.g_2;
import K3.o_2;

import N3.q_2;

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

import g1.l_2;
import g1.n_2;

import messages.ErrorMessages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import l.M0_2;

import s0.v_2;

import w2.w_2;

import z3.p_2;

/**
 * Static helpers alongside abstract hooks that subclasses implement. The static fields below are
 * process-wide state shared by every caller.
 */
public abstract class CommonUtils {
    /**
     * appContext and instantAppFlag cache the isInstantApp2 result for one application context. A
     * different context forces a recheck.
     */
    public static Context appContext = null;
    public static Boolean instantAppFlag = null;
    /**
     * This is cleared for good after the first NoSuchMethodError in setSuppressLayout, so later
     * calls below API 29 do nothing.
     */
    public static boolean sUseSuppressLayoutApi = true;
    
    /**
     * toIndex equal to size is allowed, as for an exclusive end. Only a larger value throws.
     */
    public static final void checkToIndex(int toIndex, int size) {
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        } else {
            return;
        }
    }
    
    /**
     * Capacity codes: -2 uses the default size f.b, -1 is conflated, and 0 and other positive
     * values are used as given. Integer.MAX_VALUE always yields c, whatever the overflow strategy.
     */
    public static c createChannel(int capacity, K3.a_2 onBufferOverflow, int flags) {
        K3.a_2 suspend = K3.a_2.SUSPEND;
        // flag bit 2 selects the default overflow strategy
        if ((flags & 2) != 0) {
            onBufferOverflow = suspend;
        }
        if (capacity != -2) {
            if (capacity != -1) {
                if (capacity != 0) {
                    if (capacity != Integer.MAX_VALUE) {
                        if (onBufferOverflow == suspend) {
                            return new c(capacity);
                        }
                        return new o_2(capacity, onBufferOverflow);
                    }
                    return new c(Integer.MAX_VALUE);
                }
                // Zero capacity stays zero only with SUSPEND. Any other strategy gets one slot in
                // o_2.
                if (onBufferOverflow == suspend) {
                    return new c(0);
                }
                return new o_2(1, onBufferOverflow);
            }
            // Conflated only accepts SUSPEND and always becomes one slot with DROP_OLDEST.
            if (onBufferOverflow != suspend) {
                throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
            }
            return new o_2(1, K3.a_2.DROP_OLDEST);
        }
        if (onBufferOverflow == suspend) {
            Object unused = c.u;
            g_2.f_2.getClass();
            return new c(f.b);
        }
        // The default capacity works the same way: a non-SUSPEND strategy gets one slot instead of
        // f.b.
        return new o_2(1, onBufferOverflow);
    }

    /**
     * If the task is already complete, its outcome is returned synchronously. Its exception is
     * rethrown unchecked, a task with d set throws CancellationException, and otherwise e() is
     * returned.
     */
    public static final Object awaitTask(n_2 task, w_2 continuation) {
		if (!task.f()) {
            // Otherwise a listener added to task.b resumes this cancellable continuation. t() may
            // return the suspension marker instead of a value.
            h_2 cancellable = new h_2(1, C2.b_2.p(continuation));
            cancellable.u();
            task.b.h(new l_2(R3.a_2.c, new u2.c(24, cancellable)));
            task.n();
            return cancellable.t();
        }
        // The exception is checked before d, so a failed task reports its exception even if d is
        // also set.
        Exception exception = task.d();
        if (exception != null) {
            throw sneakyThrow(exception);
        } else if (!task.d) {
            return task.e();
        } else {
            throw new CancellationException("Task " + task + " was cancelled normally.");
        }
    }

    /**
     * Hours appear only when nonzero, and milliseconds are dropped rather than rounded. Example:
     * 3723004 ms gives "1:02:03" and 125000 ms gives "02:05".
     */
    public static String formatDuration(long millis) {
        if (millis >= 0) {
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
        return M0_2.d().f(context, i);
    }

    /**
     * Before API 26 Android rejects log tags longer than 23 characters, so the prefixed tag is cut
     * there. The 9-character prefix leaves room for 14.
     */
    public static String makeLogTag(String str) {
        String a = "TRuntime.".concat(str);
        if (Build.VERSION.SDK_INT >= 26 || a.length() <= 23) {
            return a;
        }
        return a.substring(0, 23);
    }

    public static void logDebug(String str, String str2, Object obj) {
        // 3 is Log.DEBUG, so formatting runs only when debug logging is enabled for the tag.
        if (Log.isLoggable(makeLogTag(str), 3)) {
            String.format(str2, obj);
        }
    }

    /**
     * The result is cached per application context and recomputed when the context changes. When
     * T0.b_2.b() holds it asks the PackageManager; otherwise it probes for the InstantAppsRuntime
     * class.
     */
    public static synchronized boolean isInstantApp2(Context context) {
        boolean z;
        synchronized (CommonUtils.class) {
            Context applicationContext = context.getApplicationContext();
            if (appContext == null || instantAppFlag == null || appContext != applicationContext) {
                // The flag is cleared first, so if an unexpected exception escapes, appContext
                // stays unchanged and the next call retries.
                instantAppFlag = null;
                if (T0.b_2.b()) {
                    instantAppFlag = applicationContext.getPackageManager().isInstantApp();
                } else {
                    try {
                        context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                        instantAppFlag = true;
                    } catch (ClassNotFoundException e) {
                        instantAppFlag = false;
                    }
                }
                appContext = applicationContext;
            }
            z = instantAppFlag;
        }
        return z;
    }

    public static TypedValue resolveTypedValue(Context context, int i) {
        TypedValue typedValue = new TypedValue();
        // resolveRefs is true, so references are followed to the final value. An unset attribute
        // yields null.
        if (context.getTheme().resolveAttribute(i, typedValue, true)) {
            return typedValue;
        }
        return null;
    }

    public static boolean getBooleanAttr(Context context, int i, boolean z) {
        TypedValue resolveTypedValue = resolveTypedValue(context, i);
        // 18 is TypedValue.TYPE_INT_BOOLEAN. Any other type, or an unset attribute, falls back to
        // z.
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
        // The message names the attribute by its resource name, so getResourceName throws if i is
        // not a valid resource id.
        throw new IllegalArgumentException(String.format("%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).", new Object[]{str, context.getResources().getResourceName(i)}));
    }

    public static final Object runCoroutineBlock(q_2 coroutine, q_2 receiver, p_2 block) {
        Object result;
        Object suspended = r3.a_2.COROUTINE_SUSPENDED;
        try {
            s_2.a(2, block);
            result = block.g(receiver, coroutine);
        } catch (Throwable th) {
            result = new I3.p_2(th, false);
        }
        if (result == suspended) {
            return suspended;
        }
        Object state = coroutine.I(result);
        if (state == z_2.e) {
            return suspended;
        }
        if (state instanceof I3.p_2) {
            throw sneakyThrow(((I3.p_2) state).a);
        }
        return z_2.n(state);
    }

    public static void setSuppressLayout(ViewGroup viewGroup, boolean z) {
        // From API 29 the call is made directly. Earlier versions attempt it until a
        // NoSuchMethodError shows it is missing.
        if (Build.VERSION.SDK_INT >= 29) {
            v_2.b(viewGroup, z);
        } else if (sUseSuppressLayoutApi) {
            try {
                v_2.b(viewGroup, z);
            } catch (NoSuchMethodError e) {
                sUseSuppressLayoutApi = false;
            }
        }
    }
    
    public abstract InputFilter[] applyInputFilters(InputFilter[] inputFilterArr);

    public abstract void applyAppearance(D0.a_2 appearance);

    public abstract void applyScale(u_2 view, float x, float y);

    public abstract boolean isCompact();

    public abstract void onError(Throwable th);

    public abstract void setAllCapsEnabled(boolean z);

    public abstract void setSingleLine(boolean z);

    public abstract TransformationMethod wrapTransformation(TransformationMethod transformationMethod);
        
    public static String twoDigitString(short s) {
        String ds = Short.toString(s);
        // Two-character values are returned as they are, and a one-digit value gets one "0" from
        // the substring. Three or more digits make the end index negative and throw.
        return ds.length() == 2 ? ds : ErrorMessages.m("000".substring(0, 2 - ds.length()), ds);
    }

    /**
     * A null entity maps to n_2.h. The kind from x() minus one selects the wrapper. An unset value
     * becomes n_2.o, a null Double or a null Boolean rather than an exception. Kind 4 converts
     * children recursively, and unknown kinds throw.
     */
    public static com.google.android.gms.internal.measurement.n_2 toEntityValue(w1 entity) {
        if (entity == null) {
            return com.google.android.gms.internal.measurement.n_2.h;
        }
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
    
    /**
     * Null maps to n_2.i, unlike toEntityValue's n_2.h. Long and Integer become Double, so longs
     * above 2^53 lose precision: 2^53+1 reads as 2^53. Other types, Float included, throw.
     */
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
                // The value is converted before the key check, so a bad value under a null key
                // still throws. Null keys are then dropped, and other non-String keys use
                // toString().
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
        // The RuntimeException return type lets callers write throw sneakyThrow(e), so the
        // compiler treats the branch as ending.
        throw (T) throwable;
    }
    
}
