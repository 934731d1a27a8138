/*
 * Runs one of several small deferred UI and lifecycle actions on target, chosen by the type code
 * fixed at construction, so one Runnable class serves many posting sites; SheetSettler, for one,
 * builds type 0 with itself. The target must be of the class the chosen case casts to, or run
 * throws ClassCastException. Codes 0 to 13 each have their own case, with code 10 delegating to
 * loadEmojiTypeface. Every other code treats the target as an Activity to recreate.
 */
package app.sheet;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;

import androidx.emoji2.text.o_2;
import androidx.lifecycle.D_2;
import androidx.lifecycle.u_2;

import app.compat.CompatActivity;
import app.drag.DragTracker;
import app.emoji.MetadataRepo;
import app.emoji.metadata.MetadataReader;
import app.font.FontResult;
import app.font.compat.TypefaceCompatHelper;
import app.jobs.JobController;
import app.metadata.KeysMap;
import app.metadata.KeysSnapshot;
import app.metadata.MetadataWriter;
import app.recreate.ActivityRecreator;
import app.recreate.RecreationCallbacks;
import app.run.PostedTask;
import app.session.SessionInfo;
import app.tasks.TaskExecutor;
import app.tasks.impl.SerialTaskExecutor;
import app.textfield.DropdownIconDelegate;
import app.textfield.EndIconDelegate;
import app.textfield.FieldTask;
import app.trace.TraceHelper;
import app.util.CommonUtils;

import com.google.android.gms.internal.measurement.I1_2;
import com.google.android.gms.internal.measurement.d2_2;
import com.google.android.gms.internal.measurement.z1_2;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

public final class DispatchRunnable implements Runnable {
    public final int type;
    public final Object target;

    public DispatchRunnable(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * Builds the emoji metadata repository from the font result returned by compat.d() and reports
     * it through A.onLoaded, or reports any failure on the way through A.onFailed. Both reports
     * are made while holding w, and compat.a() follows either outcome. Nothing happens when A is
     * null on entry.
     */
    private final void loadEmojiTypeface() {
        o_2 compat = (o_2) target;
        synchronized (compat.w) {
            if (compat.A == null) {
                return;
            }
        }

        try {
            FontResult result = compat.d();
            int resultCode = result.resultCode;
            if (resultCode == 2) {
                synchronized (compat.w) {
                    // Do nothing
                }
            }
            // A non-zero result code becomes an exception, so it takes the same failure path as a
            // missing file or a bad typeface.
            if (resultCode != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
            }

            MetadataRepo repo;
            // Each Trace section is also ended on the throwing path before the exception is
            // rethrown, so a failure still reaches the outer catch and onFailed.
            try {
                int traceFlag = TraceHelper.level;
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                Context context = compat.c;
                FontResult[] fonts = new FontResult[]{result};
                I1_2.e("TypefaceCompat.createFromFontInfo");
                Typeface typeface;
                try {
                    typeface = TypefaceCompatHelper.impl.createFromFontInfo(context, fonts,
                            0);
                } catch (Throwable t) {
                    Trace.endSection();
                    throw t;
                }
                Trace.endSection();

                MappedByteBuffer buffer = z1_2.B(result.uri, compat.c);
                // A null buffer or typeface is reported as a failure instead of being used to
                // build a repository.
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    repo = new MetadataRepo(typeface, MetadataReader.read(buffer));
                } catch (Throwable t) {
                    Trace.endSection();
                    throw t;
                }
                Trace.endSection();
            } catch (Throwable t) {
                int traceState = TraceHelper.level;
                Trace.endSection();
                throw t;
            }
            Trace.endSection();

            // A is read again under w rather than reused from the entry check, and a null A here
            // skips the report.
            synchronized (compat.w) {
                CommonUtils initCallback = compat.A;
                if (initCallback != null) {
                    initCallback.onLoaded(repo);
                }
            }
            compat.a();
        } catch (Throwable t) {
            synchronized (compat.w) {
                CommonUtils cb = compat.A;
                if (cb != null) {
                    cb.onFailed(t);
                }
            }
            compat.a();
        }
    }

    @Override
    public final void run() {
        switch (type) {
            // Clears scheduled first, so SheetSettler.scheduleSettle can post again. While the
            // drag tracker keeps settling, the same runnable is re-posted with the last requested
            // state. Once it stops, r(lastState) runs only if h is 2.
            case 0:
                SheetSettler settler = (SheetSettler) target;
                settler.scheduled = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) settler.behavior;
                DragTracker dragTracker = sideSheetBehavior.i;
                if (dragTracker != null && dragTracker.continueSettling()) {
                    settler.scheduleSettle(settler.lastState);
                } else if (sideSheetBehavior.h == 2) {
                    sideSheetBehavior.r(settler.lastState);
                }
                break;
            case 1:
                ((EndIconDelegate) target).animateIcon(true);
                break;
            case 2:
                // Copies the dropdown popup's current visibility into the icon's checked state and
                // into popupShowing.
                DropdownIconDelegate helper =
                        (DropdownIconDelegate) target;
                boolean isOpened = helper.autoCompleteView.isPopupShowing();
                helper.setIconChecked(isOpened);
                helper.popupShowing = isOpened;
                break;
            case 3:
                ((TextInputLayout) target).w.requestLayout();
                break;
            case 4:
                // Wraps the controller in a FieldTask with code 4 and hands it to the executor,
                // which must be a SerialTaskExecutor.
                JobController adapter = (JobController) target;
                TaskExecutor executor = adapter.taskExecutor;
                FieldTask task = new FieldTask(4, adapter);
                ((SerialTaskExecutor) executor).runTask(task);
                break;
            case 5:
                ((d2_2) target).s();
                break;
            case 6:
                // pendingWrite is cleared before the keys are read. The mark on keysRef is cleared
                // under the snapshot's lock while the same KeysMap is kept, so only a later change
                // that marks it again triggers another write. The write runs outside the lock and
                // is skipped when nothing was marked.
                KeysSnapshot snapshot = (KeysSnapshot) target;
                ((AtomicReference) snapshot.pendingWrite).set(null);
                Map parameterMap;
                synchronized (snapshot) {
                    if (((AtomicMarkableReference) snapshot.keysRef).isMarked()) {
                        parameterMap = ((KeysMap) ((AtomicMarkableReference) snapshot.keysRef).getReference()).getKeys();
                        ((AtomicMarkableReference) snapshot.keysRef).set((KeysMap) ((AtomicMarkableReference) snapshot.keysRef).getReference(), false);
                    } else {
                        parameterMap = null;
                    }
                }
                if (parameterMap != null) {
                    SessionInfo session = (SessionInfo) snapshot.session;
                    ((MetadataWriter) session.writer).writeKeys((String) session.sessionId, parameterMap, snapshot.isInternal);
                }
                break;
            case 7:
                ((CompatActivity) target).invalidateOptionsMenu();
                break;
            case 8:
                // The Runnable in u runs at most once per setting. It is cleared only after it
                // returns, so if it throws it stays set.
                androidx.activity.k_2 activityTask =
                        (androidx.activity.k_2) target;
                Runnable callback = activityTask.u;
                if (callback != null) {
                    callback.run();
                    activityTask.u = null;
                }
                break;
            case 9:
                androidx.activity.m_2.b((androidx.activity.m_2) target);
                break;
            case 10:
                loadEmojiTypeface();
                break;
            case 11:
                // When u is 0, ON_PAUSE is dispatched and v is set. ON_STOP then follows in the
                // same run only when c is also 0 and v is set, and it sets w. With u and c both 0,
                // both events go out in that order.
                D_2 processOwner = (D_2) target;
                u_2 registry = processOwner.y;
                if (processOwner.u == 0) {
                    processOwner.v = true;
                    registry.d(androidx.lifecycle.m_2.ON_PAUSE);
                }
                if (processOwner.c == 0 && processOwner.v) {
                    registry.d(androidx.lifecycle.m_2.ON_STOP);
                    processOwner.w = true;
                }
                break;
            case 12:
                ((com.google.android.material.timepicker.e_2) target).e();
                break;
            case 13:
                CarouselLayoutManager manager =
                        (CarouselLayoutManager) target;
                manager.p0();
                break;
            default:
                // A finishing activity is left alone. From API 28 recreate is called directly.
                // Below that, the reflective relaunch path is tried only when ActivityRecreator
                // holds a stop method and, on API 26 and 27, the relaunch method.
                Activity activity = (Activity) target;
                if (!activity.isFinishing()) {
                    Handler handler = ActivityRecreator.mainHandler;
                    Method method = ActivityRecreator.relaunchMethod;
                    if (Build.VERSION.SDK_INT >= 28) {
                        activity.recreate();
                    } else {
                        if ((Build.VERSION.SDK_INT != 26 && Build.VERSION.SDK_INT != 27 || method != null)
                                && (ActivityRecreator.performStopMethod != null
                                        || ActivityRecreator.performStopLegacyMethod != null)) {
                            try {
                                // A null token or main thread skips the reflective path and drops
                                // to the plain recreate below.
                                Object token = ActivityRecreator.tokenField.get(activity);
                                if (token != null) {
                                    Object activityThread = ActivityRecreator.mainThreadField.get(activity);
                                    if (activityThread != null) {
                                        Application application = activity.getApplication();
                                        RecreationCallbacks callbacks = new RecreationCallbacks(activity);
                                        // The lifecycle callbacks are registered before
                                        // relaunching. Two PostedTasks go to the main handler, the
                                        // second in finally, so it is posted even if the relaunch
                                        // throws.
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        handler.post(new PostedTask(callbacks, 2, token));
                                        boolean legacy = Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27;
                                        try {
                                            if (legacy) {
                                                method.invoke(activityThread, token, null, null, 0,
                                                        false, null, null, false, false);
                                            } else {
                                                activity.recreate();
                                            }
                                        } finally {
                                            handler.post(new PostedTask(application, 3, callbacks));
                                        }
                                        // Returning here keeps a successful relaunch from
                                        // recreating the activity a second time.
                                        return;
                                    }
                                }
                            } catch (Throwable throwable) {
                                // Falls back to a plain recreate below.
                            }
                        }
                        activity.recreate();
                    }
                }
                break;
        }
    }
}
