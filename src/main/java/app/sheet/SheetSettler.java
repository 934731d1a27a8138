/*
 * Coalesces settle requests for a side or bottom sheet into one runnable, posted on the sheet's
 * view for the next animation frame. While a post is pending, further calls only replace
 * lastState, so the runnable acts on the newest state. The side-sheet runnable, a DispatchRunnable
 * of type 0, clears scheduled when it runs.
 */
package app.sheet;

import android.view.View;

import app.bottom.SettleTask;
import app.layout.LayoutBehavior;
import app.view.ViewHelper;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.ref.Reference;
import java.util.WeakHashMap;

public final class SheetSettler {

    public final LayoutBehavior behavior;
    public int lastState;
    public boolean scheduled;
    public final Runnable settleRunnable;
    /**
     * 0 for a side sheet and 1 for a bottom sheet. The constructor sets it, and scheduleSettle
     * uses it to pick its branch.
     */
    public final int mode;

    public SheetSettler(SideSheetBehavior b) {
        this.mode = 0;
        this.behavior = b;
        this.settleRunnable = new DispatchRunnable(0, this);
    }

    public SheetSettler(BottomSheetBehavior b) {
        this.mode = 1;
        this.behavior = b;
        this.settleRunnable = new SettleTask(0, this);
    }

    public final void scheduleSettle(int state) {
        switch (this.mode) {
            case 0:
                SideSheetBehavior b = (SideSheetBehavior) behavior;
                
                Reference reference = b.p;
                // When the view reference in p is unset or cleared, the request is dropped without
                // recording the state. Calls with 3 and then 4 before the frame post only once,
                // and the runnable sees 4.
                if (reference != null && reference.get() != null) {
                    this.lastState = state;
                    if (!this.scheduled) {
                        View view = (View) b.p.get();
                        Runnable runnable = this.settleRunnable;
                        WeakHashMap weakHashMap = ViewHelper.viewMap;
                        view.postOnAnimation(runnable);
                        this.scheduled = true;
                    }
                    break;
                }
                break;
            default:
                BottomSheetBehavior bottomBehavior = (BottomSheetBehavior) behavior;
                
                Reference bottomReference = bottomBehavior.U;
                // The same rule holds for the bottom sheet, using the reference in U and the
                // SettleTask.
                if (bottomReference != null && bottomReference.get() != null) {
                    this.lastState = state;
                    if (!this.scheduled) {
                        View bottomView = (View) bottomBehavior.U.get();
                        Runnable bottomRunnable = this.settleRunnable;
                        WeakHashMap bottomViewMap = ViewHelper.viewMap;
                        bottomView.postOnAnimation(bottomRunnable);
                        this.scheduled = true;
                    }
                    break;
                }
        }
        return;
    }
}
