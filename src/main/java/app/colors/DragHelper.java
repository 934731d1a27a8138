/*
 * Gathers static helpers beside an abstract ViewDragHelper.Callback whose drag callbacks
 * subclasses supply. The helpers stand mostly apart: array capacity growth, a themed
 * ColorStateList loader backed by ResourceCache, sort selection for a Sortable driven by a signed
 * order kept in default shared preferences, Kotlin coroutine and Result plumbing, and tables from
 * type codes to comparators or bit positions. Among them, applySort reads its order through
 * readSortOrder, and closeQuietly and throwOnFailure rethrow through sneakyThrow.
 */
package app.colors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;

import java.io.IOException;
import androidx.fragment.app.Fragment;

import app.browser.Sortable;
import androidx.customview.widget.ViewDragHelper;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import app.format.NamedKey;
import kotlin.jvm.functions.Function2;
import app.util.Checks;
import androidx.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import app.res.ColorCacheEntry;
import app.res.ColorCacheKey;
import androidx.core.content.res.ColorStateListInflaterCompat;
import app.res.ResourceCache;
import kotlin.ExceptionsKt;
import kotlin.Result;
import app.sort.BuiltInComparator;
import app.text.ErrorMessages;


import java.io.Closeable;
import java.util.Collections;
import java.util.Comparator;

public abstract class DragHelper extends ViewDragHelper.Callback {

    public static String serverName = "NioSocketServer";
    public static StorageVolume2 primaryVolume;

    public abstract void onViewDragStateChanged(int state);

    public abstract void onViewPositionChanged(View view, int left, int top);

    public abstract void onViewReleased(View view, float xVelocity, float yVelocity);

    public abstract boolean tryCaptureView(View view, int pointerId);

    public abstract int writeBytes(String text, byte[] bytes, int offset, int length);
    public abstract int clampViewPositionHorizontal(View view, int left);

    public abstract int clampViewPositionVertical(View view, int top);

    public abstract String decodeString(byte[] bytes, int index, int size) throws IOException;


    /**
     * Returns the next capacity for a growing array: the old one times about 1.5 plus one, or, if
     * that is still short, the smallest power of two at least minCapacity. For old 10 and min 12
     * the result is 10 + 5 + 1 = 16. For old 10 and min 40, 16 is too small, so highestOneBit(39)
     * = 32 is doubled to 64.
     */
    public static int growCapacity(int oldCapacity, int minCapacity) {
        // A negative minCapacity, as an overflowed int sum produces, is rejected with an
        // AssertionError.
        if (minCapacity < 0) {
            throw new AssertionError("cannot store more than MAX_VALUE elements");
        }
        int cap = oldCapacity + (oldCapacity >> 1) + 1;
        if (cap < minCapacity) {
            cap = Integer.highestOneBit(minCapacity - 1) << 1;
        }
        // Both formulas can pass Integer.MAX_VALUE and wrap negative, for instance when doubling a
        // power of two above 2^30. Such results are capped at Integer.MAX_VALUE.
        if (cap < 0) {
            return Integer.MAX_VALUE;
        }
        return cap;
    }

    public static final NamedKey newNamedKey(String name) {
        Checks.checkParameter(name, "name");
        NamedKey attributeKey = new NamedKey(name);
        return attributeKey;
    }

    /**
     * Returns the color state list for a resource id under the context's current configuration and
     * theme. It tries ResourceCache first, then inflates the list, then falls back to
     * Resources.getColorStateList. Only lists inflated here are added to the cache.
     */
    public static ColorStateList loadColorStateList(Context context, int id) {
        Resources res;
        Resources.Theme theme;
        ThreadLocal threadLocalTypedValue;
        res = context.getResources();
        theme = context.getTheme();
        ColorCacheKey key = new ColorCacheKey(res, theme);
        Object lock = ResourceCache.lock;
        ColorStateList cached;
        // Lookup and eviction share ResourceCache.lock, so no other caller taking that lock can
        // change the map between the read and the remove.
        synchronized (lock) {
            SparseArray map = (SparseArray) ResourceCache.colorCaches.get(key);
            cached = null;
            if (map != null && map.size() > 0) {
                ColorCacheEntry entry = (ColorCacheEntry) map.get(id);
                if (entry != null) {
                    // An entry counts only if it was stored under an equal Configuration and the
                    // same theme hash, with 0 standing for no theme. A mismatch evicts it, so the
                    // list is rebuilt below.
                    if (entry.configuration.equals(res.getConfiguration())
                            && ((theme == null && entry.themeHash == 0) || (theme != null && entry.themeHash == theme.hashCode()))) {
                        cached = entry.value;
                    } else {
                        map.remove(id);
                    }
                }
            }
        }
        if (cached != null) {
            return cached;
        } else {
            threadLocalTypedValue = ResourceCache.typedValueHolder;
            TypedValue typedValue = (TypedValue) threadLocalTypedValue.get();

            if (typedValue == null) {
                typedValue = new TypedValue();
                threadLocalTypedValue.set(typedValue);
            }

            res.getValue(id, typedValue, true);
            int type = typedValue.type;
            ColorStateList csl = null;
            // Types 28 to 31 are TypedValue's TYPE_FIRST_COLOR_INT to TYPE_LAST_COLOR_INT, plain
            // colors with no XML to parse. Every other type is tried as a selector XML file, and
            // an inflation error just leaves csl null.
            if (type < 28 || type > 31) {
                XmlResourceParser xml = res.getXml(id);
                try {
                    csl = ColorStateListInflaterCompat.createFromXml(res, xml, theme);
                } catch (Exception ex) {
                }
            }

            if (csl != null) {
                ResourceCache.addColor(key, id, csl, theme);
                return csl;
            } else {
                return res.getColorStateList(id, theme);
            }
        }
    }

    /**
     * Sorts by the stored signed order. The absolute value picks the comparator through
     * getComparator, and a negative sign reverses it. A stored -2 sorts with comparator 2 in
     * reverse, and 3 sorts with comparator 3 as is.
     */
    public static void applySort(Sortable browser) {
        int index, order;

        order = readSortOrder(browser);
        index = order;

        if (index < 0) {
            index = -index;
        }

        Comparator comparator = browser.getComparator(index);

        if (order < 0) {
            browser.sort(Collections.reverseOrder(comparator));
            return;
        }

        browser.sort(comparator);
        return;
    }

    public int getDragRange(View view) {
        return 0;
    }

    public int getMaxDragRange() {
        return 0;
    }

    public void onViewCaptured(View view, int activePointerId) {
    }

    /**
     * Shifts states 0 through 4 up by one to 1 through 5, and maps every other value, negatives
     * included, to 0. For example 2 becomes 3 and 7 becomes 0.
     */
    public static int mapDragState(int arg) {
        switch (arg) {
            default:
                return 0;
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
        }
    }

    /**
     * Invokes the two-argument function directly with the value and the continuation, after
     * passing it to Checks.checkParameter and to Checks.checkArity with 2.
     */
    public static Object collectWith(Function2 collector, Object value, Continuation flow) {
        Checks.checkParameter(collector, "<this>");
        // kotlin-stdlib 1.8 starts the lambda on the caller's own completion, whatever its
        // context.
        Checks.checkArity(2, collector);
        return collector.invoke(value, flow);

    }

    public static final void closeQuietly(Closeable cl, Throwable th) {
        if (cl != null) {
            // With a primary throwable, a close failure is added to it as suppressed and not
            // thrown. Without one, the close failure propagates. A null closeable is ignored.
            if (th != null) {
                try {
                    cl.close();
                } catch (Throwable th2) {
                    ExceptionsKt.addSuppressed(th, th2);
                }
            } else {
                try {
                    cl.close();
                } catch (Throwable th2) {
                    throw sneakyThrow(th2);
                }
                return;
            }
            return;
        }
    }

    /**
     * Either branch returns a new continuation that has not started running. The caller must
     * resume it for transformer to run with flowA and completion flowB.
     */
    public static Continuation combineFlows(Object flowA, Continuation flowB, Function2 transformer) {
        Checks.checkParameter(transformer, "<this>");
        // A BaseContinuationImpl transformer builds the result itself. For others, kotlin-stdlib
        // wraps it according to flowB's context.
        if (transformer instanceof BaseContinuationImpl) {
            return ((BaseContinuationImpl) transformer).create(flowA, flowB);
        }
        return IntrinsicsKt.createCoroutineUnintercepted(transformer, flowA, flowB);
    }

    /**
     * A Result.Failure rethrows the exception it holds, unwrapped and undeclared. Any other value,
     * null included, returns normally.
     */
    public static final void throwOnFailure(Object obj) {
        if (obj instanceof Result.Failure) {
            throw sneakyThrow(((Result.Failure) obj).exception);
        }
    }

    /**
     * Boxes the throwable into kotlin.Result's failure form, so it can travel as a plain Object
     * and later be rethrown by throwOnFailure.
     */
    public static final Result.Failure wrapFailure(Throwable th) {
        Checks.checkParameter(th, "exception");
        return new Result.Failure(th);
    }

    public static Continuation shareFlow(Continuation flow) {
        Checks.checkParameter(flow, "<this>");
        ContinuationImpl resumable;
        if (flow instanceof ContinuationImpl) {
            resumable = (ContinuationImpl) flow;
        } else {
            resumable = null;
        }
        // The intercepted value is computed once and stored by ContinuationImpl. Later calls
        // return the same object, and without an interceptor the flow itself is stored.
        if (resumable != null) {
            return resumable.intercepted();
        }
        return flow;
    }

    /**
     * Codes 1 to 4 select the timestamp, name, size and extension comparators. Any other code, 0
     * included, throws IllegalArgumentException with the code in the message.
     */
    public static Comparator comparatorFor(int type) {
        switch (type) {
            default:
                throw new IllegalArgumentException(ErrorMessages.concat(type, "Unknown Type: "));
            case 1:
                return BuiltInComparator.BY_TIMESTAMP;
            case 2:
                return BuiltInComparator.BY_NAME;
            case 3:
                return BuiltInComparator.BY_SIZE;
            case 4:
                return BuiltInComparator.BY_EXTENSION;
        }
    }

    /**
     * Converts a single-bit flag from 1 to 512 into its bit position, 0 to 9. For example 16 gives
     * 4 and 512 gives 9. Zero, combined flags such as 3, and higher bits throw
     * IllegalArgumentException.
     */
    public static int typeToIndex(int type) {
        switch (type) {
            default:
                throw new IllegalArgumentException(ErrorMessages.concat(type, "type needs to be >= FIRST and <= LAST, type="));
            case 1:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
            case 16:
                return 4;
            case 32:
                return 5;
            case 64:
                return 6;
            case 128:
                return 7;
            case 256:
                return 8;
            case 512:
                return 9;
        }
    }

    public static void setTintColor(Drawable drawable, int i) {
        drawable.setTint(i);
    }

    /**
     * The stored value lives under the browser key with "_sort" appended, and getSortOrder
     * supplies the fallback when nothing is stored there.
     */
    public static int readSortOrder(Sortable browser) {
        String key = browser.getKey();
        int defaultValue = browser.getSortOrder();

        // A null key returns the default without reading preferences. Otherwise the browser must
        // also be a Fragment.
        if (key == null) {
            return defaultValue;
        }

        return PreferenceManager.getDefaultSharedPreferences(((Fragment) browser).getContext()).getInt(key + "_sort", defaultValue);
    }

    /**
     * From API 26 the receiver is registered through ContextCompat as not exported. Older releases
     * use the plain Context call with no permission and a null scheduler, so broadcasts arrive on
     * the main thread.
     */
    public static void registerReceiverCompat(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.registerReceiver(context, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= 26) {
            ContextCompat.registerReceiver(context, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(broadcastReceiver, intentFilter, null, null);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
