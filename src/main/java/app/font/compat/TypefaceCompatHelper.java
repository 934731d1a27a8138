/*
 * Gathers static helpers over Kotlin durations, Play services Tasks, Firebase library-version
 * components and protobuf int lists, next to a typeface base class. Its concrete instance methods
 * load a Typeface through a temporary File that is deleted afterwards, or pick the FontInfo
 * closest to a requested style. The static fields cachedConstructor and useReflectionCheck are
 * shared by createFontFamily and isFontCompatible. Subclasses supply the abstract methods that
 * take an AbstractResolvableFuture and its waiter and listener objects.
 */
package app.font.compat;

import androidx.concurrent.futures.AbstractResolvableFuture;
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.math.MathUtils;
import androidx.core.provider.FontsContractCompat.FontInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.protobuf.Internal.IntList;

import kotlin.collections.CollectionsKt;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

import app.media.ImageElement;
import app.media.ProxyElement;

import app.media2.BaseMediaFile;
import app.media2.BaseMetadataReader;
import app.media2.MetadataParser;
import app.media2.BitmapRequest;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;

import com.google.android.gms.internal.measurement.z1_2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Static methods of several libraries that R8 put in one class, pointed at those libraries' public
 * API (kotlin.time, play-services-tasks, firebase-common, protobuf, androidx.core's
 * TypefaceCompatBaseImpl and the AtomicHelper of concurrent-futures' AbstractResolvableFuture),
 * and the app's choice of the decoder of a picture (createFontFamily, isFontCompatible) and
 * readFully.
 */
public abstract class TypefaceCompatHelper {
    /**
     * Read by createFontFamily and isFontCompatible; while it is null they return null and false
     * for every picture. When set, it must accept a ProxyElement and a BitmapRequest in that order
     * and build a BitmapTask, or createFontFamily returns null.
     */
    public static Constructor cachedConstructor;
    /**
     * Starts true; set it to false to make isFontCompatible also resolve the file's rotation entry
     * before accepting it.
     */
    public static boolean useReflectionCheck = true;

    public TypefaceCompatHelper() {
        new ConcurrentHashMap();
    }

    /**
     * Returns the raw long of a Kotlin Duration rather than a plain count in the given unit.
     */
    public static final long durationToNanos(int i, DurationUnit attribute) {
        return DurationKt.toDuration(i, attribute);
    }

    public static final long saturatedNanos(long j, DurationUnit attribute) {
        // Out of the nanosecond range the milliseconds are clamped to ±(2^62−1), so
        // toTimeoutValue cannot overflow: (2^62−1)·2+1 = 2^63−1 = Long.MAX_VALUE.
        return DurationKt.toDuration(j, attribute);
    }

    /**
     * Copies element by element with getInt, so nothing is boxed; an empty list gives an empty
     * array.
     */
    public static int[] toIntArray(IntList intArrayList) {
        int[] iArr = new int[intArrayList.size()];
        for (int i = 0; i < iArr.length; i++) {
            iArr[i] = intArrayList.getInt(i);
        }
        return iArr;
    }

    /**
     * The returned Task carries no result value and fails if any listed task fails.
     */
    public static Task whenAllTasks(List list) {
        return Tasks.whenAll(list);
    }

    /**
     * Maps a zero-based index to a one-based value: 0 gives 1, 1 gives 2 and 2 gives 3. Any other
     * index, negatives included, matches nothing in the loop and falls through to 1.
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
     * Meant for a finished task: success returns the result, and cancellation becomes
     * CancellationException. Any other outcome wraps getException in ExecutionException, which on
     * an unfinished task is a null cause.
     */
    public static Object getResultOrThrow(Task measurementStore) throws ExecutionException {
        if (measurementStore.isSuccessful()) {
            return measurementStore.getResult();
        }
        if (measurementStore.isCanceled()) {
            throw new CancellationException("Task is already canceled");
        }
        throw new ExecutionException(measurementStore.getException());
    }

    /**
     * Undoes ZigZag encoding, so even inputs give non-negative values and odd inputs negative
     * ones: 4 gives 2, 3 gives −2 and 1 gives −1. The unsigned shift stops the top bit from
     * spreading.
     */
    public static int zigZagDecode32(int i) {
        return (i >>> 1) ^ (-(i & 1));
    }

    /**
     * The same mapping on 64 bits, e.g. 5 gives 2 ^ −1 = −3.
     */
    public static long zigZagDecode64(long j) {
        return (j >>> 1) ^ (-(j & 1));
    }

    /**
     * Blocks the calling thread until the task finishes; Tasks.await refuses to run on the main
     * thread.
     */
    public static Object awaitTask(Task measurementStore) throws InterruptedException, ExecutionException {
        return Tasks.await(measurementStore);
    }

    /**
     * Waits at most j milliseconds, then throws TimeoutException.
     */
    public static Object awaitTaskTimeout(Task measurementStore, long j) throws InterruptedException, ExecutionException, TimeoutException {
        return Tasks.await(measurementStore, j, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns a reversed view backed by command, not a copy, so later changes to the list show
     * through.
     */
    public static final List wrapInHolder(List command) {
        return CollectionsKt.asReversed(command);
    }

    /**
     * An exception thrown by callable fails the returned Task instead of reaching the caller.
     */
    public static Task callAsync(Executor executor, Callable callable) {
        return Tasks.call(executor, callable);
    }

    public static void checkNotNull(Object obj, String str) {
        if (obj == null) {
            throw new NullPointerException(str);
        }
    }

    /**
     * Chooses a decoder from the wrapped image's orientation value. Values 1 and 3 always get a
     * BitmapDecoder and 2 goes through cachedConstructor. Any other value, or 2 with no cached
     * constructor, returns null.
     */
    public static app.thumbnail.BitmapTask createFontFamily(ProxyElement proxyElement, BitmapRequest bitmapRequest) {
        ImageElement imageElement = proxyElement.delegate;
        if (imageElement.getOrientation() == 1 || imageElement.getOrientation() == 3) {
            return new app.thumbnail.BitmapDecoder(proxyElement, bitmapRequest);
        }
        if (imageElement.getOrientation() != 2 || cachedConstructor == null) {
            return null;
        }
        // Any exception from newInstance, including arguments the constructor does not accept, is
        // turned into null.
        try {
            return (app.thumbnail.BitmapTask) cachedConstructor.newInstance(new Object[]{proxyElement, bitmapRequest});
        } catch (Exception unused) {
            return null;
        }
    }

    public static Component createProviderRegistration(String str, String str2) {
        return LibraryVersionComponent.create(str, str2);
    }

    /**
     * Shifts left and sets the low bit, e.g. 5 gives 11. For the same input shiftLeftOne gives 10,
     * with the low bit clear.
     */
    public static final long toTimeoutValue(long j) {
        return (j << 1) + 1;
    }

    public static final long shiftLeftOne(long j) {
        return j << 1;
    }

    public static Task forResult(Object obj) {
        return Tasks.forResult(obj);
    }

    /**
     * Unlike createProviderRegistration, the version is not fixed here: the extractor derives it
     * later from a Context.
     */
    public static Component buildFontRegistration(String str, LibraryVersionComponent.VersionExtractor<Context> fontRequest) {
        return LibraryVersionComponent.fromContext(str, fontRequest);
    }

    /**
     * Makes a single read from the channel's current position and requires it to fill exactly i
     * bytes. The channel is closed on both the success and the failure path, so callers must not
     * reuse it.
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
            // Thrown inside the try, so the catch below closes the channel before rethrowing. E.g.
            // a 10-byte remainder with i = 16 ends at position 10 and lands here.
            throw new IOException("BufferUnderrun");
        } catch (Throwable th) {
            fileChannel.close();
            throw th;
        }
    }

    /**
     * Requires a MetadataParser (a RAW file) and a non-null cachedConstructor. With useReflectionCheck true,
     * which is the default, that is enough; otherwise the resolved rotation entry's source must be
     * EMPTY.
     */
    public static boolean isFontCompatible(BaseMediaFile baseMediaFile) {
        if (!(baseMediaFile instanceof MetadataParser) || cachedConstructor == null) {
            return false;
        }
        if (useReflectionCheck) {
            return true;
        }
        // Reached only when useReflectionCheck is false. The rotation entry is resolved through
        // createDescriptor, and its reader is compared by identity with the shared EMPTY source.
        BaseMetadataReader baseMetadataReader = (BaseMetadataReader) baseMediaFile;
        if (baseMetadataReader.createDescriptor(baseMetadataReader.rotationInfo).reader == app.storage.DataSource.EMPTY) {
            return true;
        }
        return false;
    }

    /**
     * Returns null, not the input, when there is nothing to adjust: below API 31, with the
     * undefined adjustment Integer.MAX_VALUE, with an adjustment of zero, or with no typeface.
     * Otherwise the new weight is clamped to 1..1000, so 700 + 400 gives 1000, and the italic flag
     * is kept.
     */
    public static Typeface applyWeightAdjustment(Configuration configuration, Typeface typeface) {
        int i = Build.VERSION.SDK_INT;
        if (i < 31 || configuration.fontWeightAdjustment == Integer.MAX_VALUE || configuration.fontWeightAdjustment == 0 || typeface == null) {
            return null;
        }
        return Typeface.create(typeface, MathUtils.clamp(typeface.getWeight() + configuration.fontWeightAdjustment, 1, 1000), typeface.isItalic());
    }

    /**
     * Resolves attribute i against the platform Animation.Activity style and gives −1 when that
     * style does not set it. The TypedArray is recycled before returning.
     */
    public static int getResourceIdFromAttr(Context context, int i) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(android.R.style.Animation_Activity, new int[]{i});
        int resourceId = obtainStyledAttributes.getResourceId(0, -1);
        obtainStyledAttributes.recycle();
        return resourceId;
    }

    /**
     * The base class refuses every call with IllegalStateException; only a subclass can provide
     * this.
     */
    public Typeface createFromFontInfo(Context context, List list, int i) {
        throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
    }

    /**
     * A null File from z1_2.x or false from z1_2.k returns null, as does a RuntimeException while
     * loading. Otherwise the typeface is read from the file's path, and finally deletes the file
     * on every exit.
     */
    public Typeface createFromInputStream(Context context, InputStream inputStream) {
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

    /**
     * Follows the same flow as createFromInputStream, with z1_2.j given the resources and id i in
     * place of a stream.
     */
    public Typeface createFromResources(Context context, Resources resources, int i, String str, int i2) {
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
     * Bit 0 of i asks for bold (target weight 700, else 400) and bit 1 for italic. Each font
     * scores twice its weight distance plus 1 for an italic mismatch, so any weight difference
     * outweighs slant, and on a tie the earlier font is kept. E.g. for bold upright, a 600-weight
     * upright font scores 200 while a 700 italic scores 1 and wins. An empty array returns null.
     */
    public FontInfo findBestMatch(FontInfo[] attributeBufferArr, int i) {
        int i2;
        if ((i & 1) == 0) {
            i2 = 400;
        } else {
            i2 = 700;
        }
        boolean z = (i & 2) != 0;
        FontInfo attributeBuffer = null;
        int i3 = Integer.MAX_VALUE;
        for (FontInfo attributeBuffer2 : attributeBufferArr) {
            int abs = (Math.abs(attributeBuffer2.getWeight() - i2) * 2) + (attributeBuffer2.isItalic() != z ? 1 : 0);
            if (attributeBuffer == null || i3 > abs) {
                attributeBuffer = attributeBuffer2;
                i3 = abs;
            }
        }
        return attributeBuffer;
    }

    // AbstractResolvableFuture's Waiter and Listener are private classes: Object stands for them.
    public abstract void addAwaitedFont(Object runs, Object runs2);

    public abstract Typeface createFromFontFamilyEntry(Context context, FontFamilyFilesResourceEntry fontEntry, Resources resources, int i);

    public abstract Typeface createFromFontInfoArray(Context context, FontInfo[] attributeBufferArr, int i);

    public abstract void notifyAwaitedThread(Object runs, Thread thread);

    public abstract boolean matchesFamily(AbstractResolvableFuture fontFamily, Object fontStyle, Object fontStyle2);

    public abstract boolean matchesFamilyInstance(AbstractResolvableFuture fontFamily, Object obj, Object obj2);

    public abstract boolean matchesFamilyEntry(AbstractResolvableFuture fontFamily, Object runs, Object runs2);

    public TypefaceCompatHelper(int i) {
    }
}
