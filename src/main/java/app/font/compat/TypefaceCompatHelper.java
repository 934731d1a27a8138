package app.font.compat;

import lang.Checks;

import factories.ServiceFactory;

import fonts.AttributeBuffer;

import families.FontEntry;

import time.Attribute;
import time.LongBits;
import time.Markers;

import common.Preconditions;

import collections.IntArrayList;

import app.media.ImageElement;
import app.media.ProxyElement;

import app.media2.BaseMediaFile;
import app.media2.BaseMetadataReader;
import media2.BaseSeekReader;
import app.media2.BitmapRequest;

import commands.CommandHolder;
import commands.Command;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.internal.measurement.z1_2;

import listeners.LatchListener;

import providers.ProviderInfo;

import tasks.CallableTask;
import tasks.CompletionDispatch;
import tasks.CompletionListener;
import tasks.CountingListener;
import tasks.MeasurementStore;
import tasks.TaskExecutors;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import views.ItemViewHolder;

import futures.FontFamily;
import futures.FontStyle;
import futures.Runs;

public abstract class TypefaceCompatHelper {
    public static Constructor cachedConstructor;
    public static boolean useReflectionCheck = true;

    public TypefaceCompatHelper() {
        new ConcurrentHashMap();
    }

    /**
     * Units ordered at or before SECONDS are converted straight to nanoseconds and stored with low
     * bit 0. Larger units go through the range check in saturatedNanos.
     */
    public static final long durationToNanos(int i, Attribute attribute) {
        Checks.checkNotNullParameter(attribute, "unit");
        if (attribute.compareTo(Attribute.SECONDS) <= 0) {
            return shiftLeftOne(z1_2.i((long) i, attribute, Attribute.NANOSECONDS));
        }
        return saturatedNanos((long) i, attribute);
    }

    /**
     * Values inside the converted limit are stored as nanoseconds with low bit 0. All others
     * become milliseconds with low bit 1, so the low bit tells which unit the upper bits hold.
     */
    public static final long saturatedNanos(long j, Attribute attribute) {
        Checks.checkNotNullParameter(attribute, "unit");
        long convert = z1_2.i(4611686018426999999L, Attribute.NANOSECONDS, attribute);
        if (-convert <= j && j <= convert) {
            return shiftLeftOne(z1_2.i(j, attribute, Attribute.NANOSECONDS));
        }
        long convert2 = Attribute.MILLISECONDS.timeUnit.convert(j, attribute.timeUnit);
        // Clamps to ±4611686018427387903 (2^62−1), so toTimeoutValue cannot overflow: (2^62−1)·2+1
        // = 2^63−1 = Long.MAX_VALUE.
        long j2 = -4611686018427387903L;
        if (convert2 >= -4611686018427387903L) {
            j2 = 4611686018427387903L;
            if (convert2 <= 4611686018427387903L) {
                j2 = convert2;
            }
        }
        return toTimeoutValue(j2);
    }

    /**
     * Copies in index order. An empty list gives a zero-length array.
     */
    public static int[] toIntArray(IntArrayList intArrayList) {
        int[] iArr = new int[intArrayList.size()];
        for (int i = 0; i < iArr.length; i++) {
            iArr[i] = intArrayList.getInt(i);
        }
        return iArr;
    }

    /**
     * A null or empty list gives an already-completed task with a null result. Every element is
     * null-checked before any listener is attached, so a null entry throws without registering on
     * earlier tasks.
     */
    public static MeasurementStore whenAllTasks(List list) {
        if (list == null || list.isEmpty()) {
            return forResult((Object) null);
        }
        Iterator it = list.iterator();
        while (it.hasNext()) {
            if (((MeasurementStore) it.next()) != null) {
            } else {
                throw new NullPointerException("null tasks are not accepted");
            }
        }
        MeasurementStore measurementStore = new MeasurementStore();
        // Sized to the list, and attached for success, failure and completion on each task.
        CountingListener countingListener = new CountingListener(list.size(), measurementStore);
        Iterator it2 = list.iterator();
        while (it2.hasNext()) {
            MeasurementStore measurementStore2 = (MeasurementStore) it2.next();
            executors.DirectExecutor directExecutor = TaskExecutors.DIRECT;
            measurementStore2.addOnSuccessListener(directExecutor, countingListener);
            measurementStore2.addOnFailureListener(directExecutor, countingListener);
            CompletionDispatch completionDispatch = new CompletionDispatch((Executor) directExecutor, (CompletionListener) countingListener);
            measurementStore2.queue.enqueue(completionDispatch);
            measurementStore2.drain();
        }
        return measurementStore;
    }

    /**
     * Returns i + 1 for i in 0..2 and 1 for anything else: 0→1, 2→3, 7→1.
     */
    public static int valueOfIndex(int i) {
        int[] iArr = {1, 2, 3};
        for (int i2 = 0; i2 < 3; i2++) {
            int i3 = iArr[i2];
            if (i3 != 0) {
                if (i3 - 1 == i) {
                    return i3;
                }
            } else {
                throw null;
            }
        }
        return 1;
    }

    /**
     * Cancellation is checked before failure, so a cancelled task throws CancellationException
     * rather than ExecutionException. Callers reach this only after the task is complete.
     */
    public static Object getResultOrThrow(MeasurementStore measurementStore) throws ExecutionException {
        if (measurementStore.isSuccessful()) {
            return measurementStore.getResult();
        }
        if (measurementStore.cancelled) {
            throw new CancellationException("Task is already canceled");
        }
        throw new ExecutionException(measurementStore.getException());
    }

    /**
     * Maps 0,1,2,3,4 to 0,−1,1,−2,2. The unsigned shift stops the sign bit from spreading.
     * Example: 3 → 1 ^ −1 = −2.
     */
    public static int zigZagDecode32(int i) {
        return (i >>> 1) ^ (-(i & 1));
    }

    public static long zigZagDecode64(long j) {
        return (j >>> 1) ^ (-(j & 1));
    }

    /**
     * Blocks with no timeout until the task completes. Throws on the main thread and on the thread
     * name checked here. An already-complete task returns without attaching a listener.
     */
    public static Object awaitTask(MeasurementStore measurementStore) throws InterruptedException, ExecutionException {
        Preconditions.checkNotMainThread("Must not be called on the main application thread");
        Looper myLooper = Looper.myLooper();
        if (myLooper == null || !Objects.equals(myLooper.getThread().getName(), "GoogleApiHandler")) {
            if (measurementStore.isComplete()) {
                return getResultOrThrow(measurementStore);
            }
            LatchListener latchListener = new LatchListener(27);
            executors.DirectExecutor directExecutor = TaskExecutors.DIRECT;
            measurementStore.addOnSuccessListener(directExecutor, latchListener);
            measurementStore.addOnFailureListener(directExecutor, latchListener);
            CompletionDispatch completionDispatch = new CompletionDispatch((Executor) directExecutor, (CompletionListener) latchListener);
            measurementStore.queue.enqueue(completionDispatch);
            measurementStore.drain();
            ((CountDownLatch) latchListener.latch).await();
            return getResultOrThrow(measurementStore);
        }
        throw new IllegalStateException("Must not be called on GoogleApiHandler thread.");
    }

    /**
     * Like awaitTask, but waits at most j milliseconds. TimeoutException leaves the task running
     * and able to complete later.
     */
    public static Object awaitTaskTimeout(MeasurementStore measurementStore, long j) throws InterruptedException, ExecutionException, TimeoutException {
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        Preconditions.checkNotMainThread("Must not be called on the main application thread");
        Looper myLooper = Looper.myLooper();
        if (myLooper == null || !Objects.equals(myLooper.getThread().getName(), "GoogleApiHandler")) {
            Preconditions.checkNotNull(measurementStore, "Task must not be null");
            Preconditions.checkNotNull(timeUnit, "TimeUnit must not be null");
            if (measurementStore.isComplete()) {
                return getResultOrThrow(measurementStore);
            }
            LatchListener latchListener = new LatchListener(27);
            executors.DirectExecutor directExecutor = TaskExecutors.DIRECT;
            measurementStore.addOnSuccessListener(directExecutor, latchListener);
            measurementStore.addOnFailureListener(directExecutor, latchListener);
            CompletionDispatch completionDispatch = new CompletionDispatch((Executor) directExecutor, (CompletionListener) latchListener);
            measurementStore.queue.enqueue(completionDispatch);
            measurementStore.drain();
            if (((CountDownLatch) latchListener.latch).await(j, timeUnit)) {
                return getResultOrThrow(measurementStore);
            }
            throw new TimeoutException("Timed out waiting for Task");
        }
        throw new IllegalStateException("Must not be called on GoogleApiHandler thread.");
    }

    public static final CommandHolder wrapInHolder(Command command) {
        Checks.checkNotNullParameter(command, "<this>");
        return new CommandHolder(command);
    }

    public static MeasurementStore callAsync(Executor executor, Callable callable) {
        Preconditions.checkNotNull(executor, "Executor must not be null");
        MeasurementStore measurementStore = new MeasurementStore();
        // The task is returned without waiting for the callable to run.
        executor.execute(new CallableTask(measurementStore, 0, callable));
        return measurementStore;
    }

    public static void checkNotNull(Object obj, String str) {
        if (obj == null) {
            throw new NullPointerException(str);
        }
    }

    /**
     * Orientation 1 or 3 gives a BitmapDecoder, and 2 goes through cachedConstructor. Any other
     * value, a null constructor, or any exception while constructing gives null.
     */
    public static app.thumbnail.BitmapTask createFontFamily(ProxyElement proxyElement, BitmapRequest bitmapRequest) {
        ImageElement imageElement = proxyElement.delegate;
        if (imageElement.getOrientation() == 1 || imageElement.getOrientation() == 3) {
            return new app.thumbnail.BitmapDecoder(proxyElement, bitmapRequest);
        }
        if (imageElement.getOrientation() != 2 || cachedConstructor == null) {
            return null;
        }
        try {
            return (app.thumbnail.BitmapTask) cachedConstructor.newInstance(new Object[]{proxyElement, bitmapRequest});
        } catch (Exception unused) {
            return null;
        }
    }

    public static components.Component createProviderRegistration(String str, String str2) {
        ProviderInfo providerInfo = new ProviderInfo(str, str2);
        components.ComponentBuilder builder = components.Component.builder(ProviderInfo.class);
        builder.kind = 1;
        builder.factory = new ServiceFactory(8, providerInfo);
        return builder.build();
    }

    /**
     * Shifts left and sets the low bit: 5 → 11. This marks a millisecond value.
     */
    public static final long toTimeoutValue(long j) {
        int bits = LongBits.bits;
        int marker = Markers.marker;
        return (j << 1) + 1;
    }

    /**
     * Shifts left and leaves the low bit 0: 5 → 10. This marks a nanosecond value.
     */
    public static final long shiftLeftOne(long j) {
        int bits = LongBits.bits;
        int marker = Markers.marker;
        return j << 1;
    }

    /**
     * Returns a task that is already complete.
     */
    public static MeasurementStore forResult(Object obj) {
        MeasurementStore measurementStore = new MeasurementStore();
        measurementStore.setResult(obj);
        return measurementStore;
    }

    public static components.Component buildFontRegistration(String str, requests.FontRequest fontRequest) {
        components.ComponentBuilder builder = components.Component.builder(ProviderInfo.class);
        builder.kind = 1;
        builder.addDependency(components.Dependency.required(Context.class));
        builder.factory = new loaders.FontFactory(str, 6, fontRequest);
        return builder.build();
    }

    /**
     * Does a single read. If fewer than i bytes arrive, it throws BufferUnderrun. The channel is
     * closed on every path, so the caller must not use it afterwards.
     */
    public static byte[] readFully(FileChannel fileChannel, int i) throws IOException {
        try {
            byte[] bArr = new byte[i];
            ByteBuffer wrap = ByteBuffer.wrap(bArr);
            fileChannel.read(wrap);
            if (wrap.position() == i) {
                fileChannel.close();
                return bArr;
            }
            throw new IOException("BufferUnderrun");
        } catch (Throwable th) {
            fileChannel.close();
            throw th;
        }
    }

    /**
     * Requires a BaseSeekReader and a non-null cachedConstructor. With useReflectionCheck true,
     * which is the default, that is enough; otherwise the resolved rotation entry's source must be
     * EMPTY.
     */
    public static boolean isFontCompatible(BaseMediaFile baseMediaFile) {
        if (!(baseMediaFile instanceof BaseSeekReader) || cachedConstructor == null) {
            return false;
        }
        if (useReflectionCheck) {
            return true;
        }
        BaseMetadataReader baseMetadataReader = (BaseMetadataReader) baseMediaFile;
        if (baseMetadataReader.resolveEntry(baseMetadataReader.rotationInfo).source == app.storage.DataSource.EMPTY) {
            return true;
        }
        return false;
    }

    /**
     * Null means no adjustment: below API 31, when the adjustment is undefined (Integer.MAX_VALUE)
     * or 0, or when typeface is null.
     */
    public static Typeface applyWeightAdjustment(Configuration configuration, Typeface typeface) {
        int i = Build.VERSION.SDK_INT;
        if (i < 31 || configuration.fontWeightAdjustment == Integer.MAX_VALUE || configuration.fontWeightAdjustment == 0 || typeface == null) {
            return null;
        }
        return Typeface.create(typeface, z1_2.d(typeface.getWeight() + configuration.fontWeightAdjustment, 1, 1000), typeface.isItalic());
    }

    public static int getResourceIdFromAttr(Context context, int i) {
        // Returns −1 when the attribute is unset. The array is recycled before returning.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(android.R.style.Animation_Activity, new int[]{i});
        int resourceId = obtainStyledAttributes.getResourceId(0, -1);
        obtainStyledAttributes.recycle();
        return resourceId;
    }

    public Typeface createFromFontInfo(Context context, List list, int i) {
        // Always throws; only subclasses for API 29+ support this.
        throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
    }

    public Typeface createFromInputStream(Context context, InputStream inputStream) {
        // Returns null when z1_2.x gives no file, when z1_2.k returns false, or when Typeface
        // creation throws RuntimeException. The finally block deletes the cache file on every path
        // after creation.
        File createCacheFile = z1_2.x(context);
        if (createCacheFile == null) {
            return null;
        }
        try {
            if (!z1_2.k(createCacheFile, inputStream)) {
                return null;
            }
            Typeface createFromFile = Typeface.createFromFile(createCacheFile.getPath());
            createCacheFile.delete();
            return createFromFile;
        } catch (RuntimeException unused) {
            return null;
        } finally {
            createCacheFile.delete();
        }
    }

    public Typeface createFromResources(Context context, Resources resources, int i, String str, int i2) {
        // Same cleanup rules as createFromInputStream; the finally block also deletes the file
        // when z1_2.j returns false.
        File createCacheFile = z1_2.x(context);
        if (createCacheFile == null) {
            return null;
        }
        try {
            if (!z1_2.j(createCacheFile, resources, i)) {
                return null;
            }
            Typeface createFromFile = Typeface.createFromFile(createCacheFile.getPath());
            createCacheFile.delete();
            return createFromFile;
        } catch (RuntimeException unused) {
            return null;
        } finally {
            createCacheFile.delete();
        }
    }

    /**
     * The target weight is 400, or 700 when bit 0 of i is set; italic is wanted when bit 1 is set.
     * The score is 2·|weight−target| plus 1 for an italic mismatch, so weight dominates: 500
     * upright against 400 italic scores 201. Ties keep the earlier entry, and an empty array
     * returns null.
     */
    public AttributeBuffer findBestMatch(AttributeBuffer[] attributeBufferArr, int i) {
        int i2;
        new ItemViewHolder(1);
        if ((i & 1) == 0) {
            i2 = 400;
        } else {
            i2 = 700;
        }
        boolean z = (i & 2) != 0;
        AttributeBuffer attributeBuffer = null;
        int i3 = Integer.MAX_VALUE;
        for (AttributeBuffer attributeBuffer2 : attributeBufferArr) {
            int abs = (Math.abs(attributeBuffer2.weight - i2) * 2) + (attributeBuffer2.italic != z ? 1 : 0);
            if (attributeBuffer == null || i3 > abs) {
                attributeBuffer = attributeBuffer2;
                i3 = abs;
            }
        }
        return attributeBuffer;
    }

    public abstract void addAwaitedFont(Runs runs, Runs runs2);

    public abstract Typeface createFromFontFamilyEntry(Context context, FontEntry fontEntry, Resources resources, int i);

    public abstract Typeface createFromFontInfoArray(Context context, AttributeBuffer[] attributeBufferArr, int i);

    public abstract void notifyAwaitedThread(Runs runs, Thread thread);

    public abstract boolean matchesFamily(FontFamily fontFamily, FontStyle fontStyle, FontStyle fontStyle2);

    public abstract boolean matchesFamilyInstance(FontFamily fontFamily, Object obj, Object obj2);

    public abstract boolean matchesFamilyEntry(FontFamily fontFamily, Runs runs, Runs runs2);

    public TypefaceCompatHelper(int i) {
    }
}
