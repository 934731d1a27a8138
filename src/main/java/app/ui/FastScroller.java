/*
 * Draws vertical and horizontal scroll thumbs over a RecyclerView and turns thumb drags into
 * scrolling. The constructor registers this object as an item decoration and a touch listener and
 * adds a ScrollListener. On each scroll, that listener writes thumb sizes and center offsets into
 * this object's public fields; onDrawOver paints from those fields, and touch handling converts
 * drags into scrollBy calls. A visibility state (hidden, visible, dragging) and a separate fade
 * state are kept in step by setState, show and the FadeListener on showHideAnimator. A hide
 * runnable is posted with a delay once scrolling or dragging settles.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.callback.GroupedRunnable;
import app.callback.GroupedUpdateListener;

import com.lanmebex.nexususb.viewer.R;

/** Like DefaultFastScroller, but keeps a minimum thumb length. */
public final class FastScroller extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {
    /**
     * Which axis the current drag moves; it is set by an ACTION_DOWN on a thumb and cleared on
     * ACTION_UP.
     */
    private static final int DRAG_NONE = 0;
    private static final int DRAG_X = 1;
    private static final int DRAG_Y = 2;

    /**
     * Fade progress kept in animationState: show sets FADING_IN, and FadeListener sets OUT or IN
     * when the animator ends.
     */
    private static final int ANIMATION_STATE_OUT = 0;
    private static final int ANIMATION_STATE_FADING_IN = 1;
    private static final int ANIMATION_STATE_IN = 2;
    private static final int ANIMATION_STATE_FADING_OUT = 3;
    /**
     * Visibility kept in state; every change goes through setState so that its side effects run.
     */
    private static final int STATE_HIDDEN = 0;
    private static final int STATE_VISIBLE = 1;
    private static final int STATE_DRAGGING = 2;
    /**
     * Drawable states applied to the vertical thumb when a drag starts and when it ends.
     */
    public static final int[] PRESSED_STATE_SET =
            new int[] {android.R.attr.state_pressed};
    public static final int[] EMPTY_STATE_SET = new int[] {};

    /**
     * Each thickness is the larger of defaultWidth and the drawable's intrinsic width.
     */
    public final int verticalThumbWidth;
    public final int verticalTrackWidth;
    public final int horizontalThumbHeight;
    public final int horizontalTrackHeight;
    public final StateListDrawable verticalThumb;
    public final Drawable verticalTrack;
    public final StateListDrawable horizontalThumb;
    public final Drawable horizontalTrack;
    /**
     * Smallest view length for which ScrollListener shows a thumb.
     */
    public final int padding;
    /**
     * Floor on thumb length used by ScrollListener: four times the default thickness, so 8 px
     * gives 32 px.
     */
    public final int minimumLength;
    /**
     * Distance kept from both ends of the drag range; drag positions are clamped into [margin,
     * size - margin].
     */
    public final int margin;
    public RecyclerView recyclerView;

    // touch coordinates
    public float dragX = 0;
    /**
     * Last touch position on the dragged axis. The difference to the next clamped move gives the
     * scroll amount.
     */
    public float dragY = 0;

    // drawing locations
    public int verticalThumbLength;
    /**
     * Offsets are thumb centers, not starts: drawing and hit tests use offset ± half the length.
     */
    public int verticalThumbOffset;
    public int horizontalThumbLength;
    public int horizontalThumbOffset;

    /**
     * Last seen view size; onDrawOver compares it with the RecyclerView size to detect a resize.
     */
    public int viewWidth = 0;
    public int viewHeight = 0;
    /**
     * Set by ScrollListener when the content is larger than the view on that axis.
     */
    public boolean verticalVisible = false;
    public boolean horizontalVisible = false;
    public int state = STATE_HIDDEN;

    public int dragDirection = DRAG_NONE;
    /**
     * Drag ranges, refilled from margin and the view size on every move.
     */
    public final int[] verticalRange = new int[2];
    public final int[] horizontalRange = new int[2];

    /**
     * Runs from 0 to 1 while fading in. Its current value becomes the start of a new fade and
     * tells FadeListener which way a finished fade went.
     */
    public final ValueAnimator showHideAnimator = ValueAnimator.ofFloat(0f, 1f);
    public int animationState = ANIMATION_STATE_OUT;
    /**
     * Posted with a delay by setState and removed when a drag starts or when the scroller leaves a
     * view.
     */
    public final GroupedRunnable hideRunnable = new GroupedRunnable(26, this);

    public FastScroller(
            RecyclerView recyclerView,
            StateListDrawable verticalThumb,
            Drawable verticalTrack,
            StateListDrawable horizontalThumb,
            Drawable horizontalTrack,
            int defaultWidth,
            int padding, int margin) {
        final ScrollListener listener = new ScrollListener(this, 0);
        this.verticalThumb = verticalThumb;
        this.verticalTrack = verticalTrack;
        this.horizontalThumb = horizontalThumb;
        this.horizontalTrack = horizontalTrack;
        verticalThumbWidth = Math.max(defaultWidth, verticalThumb.getIntrinsicWidth());
        verticalTrackWidth = Math.max(defaultWidth, verticalTrack.getIntrinsicWidth());
        horizontalThumbHeight = Math.max(defaultWidth, horizontalThumb.getIntrinsicWidth());
        horizontalTrackHeight = Math.max(defaultWidth, horizontalTrack.getIntrinsicWidth());
        this.padding = padding;
        this.margin = margin;

        verticalThumb.setAlpha(255);
        verticalTrack.setAlpha(255);

        showHideAnimator.addListener(new FadeListener(this, 0));
        showHideAnimator.addUpdateListener(new GroupedUpdateListener(1, this));
        minimumLength = defaultWidth * 4;

        // this.recyclerView is still null during construction, so only the attach branch below
        // runs here.
        if (this.recyclerView != recyclerView) {
            if (this.recyclerView != null) {
                this.recyclerView.removeItemDecoration(this);
                this.recyclerView.removeOnItemTouchListener(this);
                this.recyclerView.removeOnScrollListener(listener);
                this.recyclerView.removeCallbacks(hideRunnable);
            }
            this.recyclerView = recyclerView;
            if (this.recyclerView != null) {
                this.recyclerView.addItemDecoration(this);
                this.recyclerView.addOnItemTouchListener(this);
                this.recyclerView.addOnScrollListener(listener);
            }
        }
    }

    /**
     * Turns off the platform scroll bars so only these thumbs show, then builds a scroller from
     * resources, using the same thumb and track for both axes. The instance is held by the
     * listeners it registers on the view, so nothing is returned.
     */
    public static void attachTo(RecyclerView recyclerView) {
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setHorizontalScrollBarEnabled(false);

        final Resources resources = recyclerView.getResources();
        new FastScroller(recyclerView,
                (StateListDrawable) resources.getDrawable(R.drawable.fastscroll_thumb),
                resources.getDrawable(R.drawable.fastscroll_track),
                (StateListDrawable) resources.getDrawable(R.drawable.fastscroll_thumb),
                resources.getDrawable(R.drawable.fastscroll_track),
                resources.getDimensionPixelSize(R.dimen.fastscroll_default_thickness),
                resources.getDimensionPixelSize(R.dimen.fastscroll_minimum_range),
                resources.getDimensionPixelOffset(R.dimen.fastscroll_margin));
    }

    /**
     * Applies side effects in order. Entering a drag presses the vertical thumb and cancels the
     * pending hide. Hidden only requests a redraw, while any other state starts a fade-in. Leaving
     * a drag clears the pressed look and schedules the hide after 1200 ms, while becoming visible
     * reschedules it after 1500 ms. The field is written last because the checks compare against
     * the previous state.
     */
    public final void setState(int state) {
        final GroupedRunnable hideRunnable = this.hideRunnable;
        StateListDrawable verticalThumb = this.verticalThumb;
        if (state == STATE_DRAGGING && this.state != STATE_DRAGGING) {
            verticalThumb.setState(PRESSED_STATE_SET);
            recyclerView.removeCallbacks(hideRunnable);
        }
        if (state == STATE_HIDDEN) {
            recyclerView.invalidate();
        } else {
            show();
        }

        if (this.state == STATE_DRAGGING && state != STATE_DRAGGING) {
            verticalThumb.setState(EMPTY_STATE_SET);
            recyclerView.removeCallbacks(hideRunnable);
            recyclerView.postDelayed(hideRunnable, 1200);
        } else if (state == STATE_VISIBLE) {
            recyclerView.removeCallbacks(hideRunnable);
            recyclerView.postDelayed(hideRunnable, 1500);
        }
        this.state = state;
    }

    /**
     * Scales the finger movement by the scrollable extent over the drag range length. Example:
     * range 16..984 (length 968), scrollRange 5000 and viewLength 1000 give out = 4000, so a move
     * from 100 to 200 yields 100 / 968 * 4000 = 413 px. The delta is returned only if the new
     * offset stays within [0, out); otherwise it returns 0 and nothing scrolls.
     */
    public static int computeScrollDelta(
            float from, float to, int[] range, int scrollRange, int scrollOffset, int viewLength) {
        final int length = range[1] - range[0];
        // Guards the division below against a zero-length range.
        if (length == 0) {
            return 0;
        }
        int out = scrollRange - viewLength;
        int relativeDiff = (int) ((to - from) / length * out);
        int scrollTo = scrollOffset + relativeDiff;
        if (scrollTo < out && scrollTo >= 0) {
            return relativeDiff;
        } else {
            return 0;
        }
    }

    /** Returns true if (x, y) is within the bounds of the vertical slider. */
    public final boolean isOnVerticalThumb(float x, float y) {
        // In right-to-left layouts the vertical thumb sits at the left edge, so the hit strip is
        // the first thumb-width pixels instead of the last.
        final boolean rtl = recyclerView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        if (rtl ? x <= verticalThumbWidth : x >= viewWidth - verticalThumbWidth) {
            final int halfLength = verticalThumbLength / 2;
            if (y >= verticalThumbOffset - halfLength && y <= halfLength + verticalThumbOffset) {
                return true;
            }
        }
        return false;
    }

    /** Returns true if (x, y) is within the bounds of the horizontal slider. */
    public final boolean isOnHorizontalThumb(float x, float y) {
        // The hit strip is the bottom thumb-height pixels, across offset ± half the length; layout
        // direction is not considered here.
        final int offset = horizontalThumbOffset;
        if (y >= viewHeight - horizontalThumbHeight && x >= offset - horizontalThumbLength / 2
                && x <= horizontalThumbLength / 2 + offset) {
            return true;
        }
        return false;
    }

    /**
     * Starts a 500 ms fade-in from the animator's current value, so a fade-out in progress turns
     * around from where it is. States already fading in or fully in are left alone.
     */
    public final void show() {
        switch (animationState) {
            case ANIMATION_STATE_FADING_OUT:
                // FadeListener ignores the end callback that this cancel produces, so the
                // FADING_IN set below is kept.
                showHideAnimator.cancel();
                // fall through
            case ANIMATION_STATE_OUT:
                animationState = ANIMATION_STATE_FADING_IN;
                showHideAnimator.setFloatValues((float) showHideAnimator.getAnimatedValue(), 1f);
                showHideAnimator.setDuration(500);
                showHideAnimator.setStartDelay(0);
                showHideAnimator.start();
        }
    }

    @Override
    public final void onTouchEvent(RecyclerView rv, MotionEvent event) {
        if (this.state != 0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A down outside both thumbs is ignored; when both thumbs are hit, the horizontal
                // drag wins.
                boolean onVerticalThumb = isOnVerticalThumb(event.getX(), event.getY());
                boolean onHorizontalThumb = isOnHorizontalThumb(event.getX(), event.getY());
                if (!onVerticalThumb && !onHorizontalThumb) {
                    return;
                }
                if (onHorizontalThumb) {
                    dragDirection = DRAG_X;
                    dragX = (int) event.getX();
                } else if (onVerticalThumb) {
                    dragDirection = DRAG_Y;
                    dragY = (int) event.getY();
                }
                setState(STATE_DRAGGING);
            } else if (event.getAction() == MotionEvent.ACTION_UP && state == STATE_DRAGGING) {
                dragX = 0;
                dragY = 0;
                setState(STATE_VISIBLE);
                dragDirection = DRAG_NONE;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && state == STATE_DRAGGING) {
                // Keeps the thumbs faded in while the finger moves.
                show();
                if (dragDirection == DRAG_X) {
                    final float newDragX = event.getX();
                    final int[] horizontalRange = this.horizontalRange;
                    horizontalRange[0] = margin;
                    horizontalRange[1] = viewWidth - margin;
                    // Clamps the finger into the drag range: with margin 16 and width 1000, x =
                    // 1200 becomes 984.
                    final float dragTo = Math.max(margin, Math.min(horizontalRange[1], newDragX));
                    // Stops without scrolling when the clamped position is within 2 px of the
                    // thumb's current center.
                    if (Math.abs(horizontalThumbOffset - dragTo) < 2.0f) {
                        return;
                    }
                    final int scrollTo = computeScrollDelta(dragX, dragTo, this.horizontalRange,
                            recyclerView.computeHorizontalScrollRange(),
                            recyclerView.computeHorizontalScrollOffset(),
                            viewWidth);
                    if (scrollTo != 0) {
                        recyclerView.scrollBy(scrollTo, 0);
                    }
                    // The anchor moves to the clamped point even when the delta was rejected, so
                    // the next move is measured from here.
                    dragX = dragTo;
                }
                if (dragDirection == DRAG_Y) {
                    final float newDragY = event.getY();
                    final int[] verticalRange = this.verticalRange;
                    verticalRange[0] = margin;
                    verticalRange[1] = viewHeight - margin;
                    final float dragTo = Math.max(margin, Math.min(verticalRange[1], newDragY));
                    if (Math.abs(verticalThumbOffset - dragTo) < 2.0f) {
                        return;
                    }
                    final int scrollTo = computeScrollDelta(dragY, dragTo, this.verticalRange,
                            recyclerView.computeVerticalScrollRange(),
                            recyclerView.computeVerticalScrollOffset(),
                            viewHeight);
                    if (scrollTo != 0) {
                        recyclerView.scrollBy(0, scrollTo);
                    }
                    dragY = dragTo;
                }
            }
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        // Claims the gesture in two cases: a down on a thumb while visible, which starts a drag,
        // and any event while dragging. Either way RecyclerView sends the rest of the gesture to
        // onTouchEvent. A hidden scroller never intercepts.
        if (this.state == STATE_VISIBLE) {
            final boolean onVerticalThumb = isOnVerticalThumb(event.getX(), event.getY());
            final boolean onHorizontalThumb = isOnHorizontalThumb(event.getX(), event.getY());
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && (onVerticalThumb || onHorizontalThumb)) {
                if (onHorizontalThumb) {
                    dragDirection = DRAG_X;
                    dragX = (int) event.getX();
                } else if (onVerticalThumb) {
                    dragDirection = DRAG_Y;
                    dragY = (int) event.getY();
                }
                setState(STATE_DRAGGING);
                return true;
            }
        } else if (this.state == STATE_DRAGGING) {
            return true;
        }
        return false;
    }

    @Override
    public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public final void onDrawOver(Canvas canvas, RecyclerView parent) {
        // After a resize, this frame only records the new size and hides the thumbs; the offsets
        // were computed for the old size and are refreshed on the next scroll callback.
        if (viewWidth != recyclerView.getWidth() || viewHeight != recyclerView.getHeight()) {
            viewWidth = recyclerView.getWidth();
            viewHeight = recyclerView.getHeight();
            setState(STATE_HIDDEN);
            return;
        }
        // Thumbs are drawn during either fade, not only when fully in.
        if (animationState != ANIMATION_STATE_OUT) {
            if (verticalVisible) {
                final int width = viewWidth;
                final int thumbWidth = verticalThumbWidth;
                final int left = width - thumbWidth;
                final int top = verticalThumbOffset - verticalThumbLength / 2;
                final Drawable verticalThumb = this.verticalThumb;
                // Drawables get origin-based bounds and are placed by translating the canvas; each
                // translation is undone afterwards so later decorations see an unchanged canvas.
                verticalThumb.setBounds(0, 0, thumbWidth, verticalThumbLength);
                final int trackWidth = verticalTrackWidth;
                final int height = viewHeight;
                final Drawable verticalTrack = this.verticalTrack;
                verticalTrack.setBounds(0, 0, trackWidth, height);
                // In RTL the track stays at x = 0. The thumb is mirrored: translating by
                // thumbWidth and then scaling x by -1 makes it draw from thumbWidth back to 0.
                if (recyclerView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    verticalTrack.draw(canvas);
                    canvas.translate(thumbWidth, top);
                    canvas.scale(-1, 1);
                    verticalThumb.draw(canvas);
                    canvas.scale(-1, 1);
                    canvas.translate(-thumbWidth, -top);
                } else {
                    canvas.translate(left, 0);
                    verticalTrack.draw(canvas);
                    canvas.translate(0, top);
                    verticalThumb.draw(canvas);
                    canvas.translate(-left, -top);
                }
            }
            if (horizontalVisible) {
                final int height = viewHeight;
                final int thumbHeight = horizontalThumbHeight;
                final int top = height - thumbHeight;
                // The left edge is the center minus half the length: offset 500 and length 120
                // start at 440.
                final int left = horizontalThumbOffset - horizontalThumbLength / 2;
                final Drawable horizontalThumb = this.horizontalThumb;
                horizontalThumb.setBounds(0, 0, horizontalThumbLength, thumbHeight);
                final int width = viewWidth;
                final int trackHeight = horizontalTrackHeight;
                final Drawable horizontalTrack = this.horizontalTrack;
                horizontalTrack.setBounds(0, 0, width, trackHeight);
                canvas.translate(0, top);
                horizontalTrack.draw(canvas);
                canvas.translate(left, 0);
                horizontalThumb.draw(canvas);
                canvas.translate(-left, -top);
            }
        }
    }
}
