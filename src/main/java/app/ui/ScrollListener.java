/*
 * Recomputes FastScroller thumb visibility, length and center offset on each scroll, then shows
 * the scroller. Both kind branches share this logic, but only kind 0 applies the scroller's
 * minimum thumb length. A thumb is visible only when the content exceeds the view on that axis and
 * the view is at least padding long. With neither thumb visible, the scroller is hidden and the
 * offsets are left unchanged.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;


public final class ScrollListener extends RecyclerView.OnScrollListener {
    public final int kind;
    public final RecyclerView.ItemDecoration owner;
    public ScrollListener(RecyclerView.ItemDecoration owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onScrolled(RecyclerView rv, int dx, int dy) {
        switch (kind) {
            case 0:
                FastScroller obj = (FastScroller) owner;
                // Offsets come from the view passed in and ranges from the scroller's own view;
                // FastScroller registers this listener on that same view.
                final int offsetX = rv.computeHorizontalScrollOffset();
                final int offsetY = rv.computeVerticalScrollOffset();

                // Update the slider position.
                final int vScrollRange = obj.recyclerView.computeVerticalScrollRange();
                // A range of 5000 in a 1000 px view leaves 4000 to scroll, so the vertical thumb
                // is shown.
                obj.verticalVisible = vScrollRange - obj.viewHeight > 0
                        && obj.viewHeight >= obj.padding;
                final int hScrollRange = obj.recyclerView.computeHorizontalScrollRange();
                obj.horizontalVisible = hScrollRange - obj.viewWidth > 0
                        && obj.viewWidth >= obj.padding;

                if (!obj.verticalVisible && !obj.horizontalVisible) {
                    // Hides only when not already hidden, so repeated scrolls do not repeat the
                    // invalidate.
                    if (obj.state != 0) {
                        obj.setState(0);
                    }
                    return;
                }
                if (obj.verticalVisible) {
                    final float middleScreenPos = obj.viewHeight / 2.0f;
                    // The center offset maps the middle of the visible window onto the track:
                    // height 1000, range 5000 and offset 2000 give (500 + 2000) * 1000 / 5000 =
                    // 500.
                    obj.verticalThumbOffset =
                            (int) ((middleScreenPos + offsetY) * obj.viewHeight / vScrollRange);
                    // Length is the visible fraction of the track (1000 * 1000 / 5000 = 200), kept
                    // between minimumLength and the view height.
                    obj.verticalThumbLength =
                            Math.max(obj.minimumLength,
                                    Math.min(obj.viewHeight,
                                            obj.viewHeight * obj.viewHeight / vScrollRange));
                }
                if (obj.horizontalVisible) {
                    final float middleScreenPos = obj.viewWidth / 2.0f;
                    obj.horizontalThumbOffset =
                            (int) ((middleScreenPos + offsetX) * obj.viewWidth / hScrollRange);
                    obj.horizontalThumbLength = Math.max(obj.minimumLength,
                            Math.min(obj.viewWidth, obj.viewWidth
                                    * obj.viewWidth
                                    / hScrollRange));
                }

                // Show the slider, unless it is currently being dragged.
                if (obj.state == 0 || obj.state == 1) {
                    // States 0 and 1 are hidden and visible, and a drag (2) keeps its state.
                    // Calling setState(1) on every scroll restarts the hide delay.
                    obj.setState(1);
                }
                return;
            default:
                FastScroller obj0 = (FastScroller) owner;
                final int offsetX0 = rv.computeHorizontalScrollOffset();
                final int offsetY0 = rv.computeVerticalScrollOffset();

                // Update the slider position.
                final int vScrollRange0 = obj0.recyclerView.computeVerticalScrollRange();
                obj0.verticalVisible = vScrollRange0 - obj0.viewHeight > 0
                        && obj0.viewHeight >= obj0.padding;
                final int hScrollRange0 = obj0.recyclerView.computeHorizontalScrollRange();
                obj0.horizontalVisible = hScrollRange0 - obj0.viewWidth > 0
                        && obj0.viewWidth >= obj0.padding;

                if (!obj0.verticalVisible && !obj0.horizontalVisible) {
                    if (obj0.state != 0) {
                        obj0.setState(0);
                    }
                    return;
                }
                if (obj0.verticalVisible) {
                    final float middleScreenPos = obj0.viewHeight / 2.0f;
                    obj0.verticalThumbOffset =
                            (int) ((middleScreenPos + offsetY0) * obj0.viewHeight / vScrollRange0);
                    // Same ratio as kind 0 but with no minimum, so thumbs can be shorter than
                    // minimumLength.
                    obj0.verticalThumbLength = Math.min(obj0.viewHeight,
                            obj0.viewHeight * obj0.viewHeight / vScrollRange0);
                }
                if (obj0.horizontalVisible) {
                    final float middleScreenPos0 = obj0.viewWidth / 2.0f;
                    obj0.horizontalThumbOffset =
                            (int) ((middleScreenPos0 + offsetX0) * obj0.viewWidth / hScrollRange0);
                    obj0.horizontalThumbLength = Math.min(obj0.viewWidth,
                            obj0.viewWidth * obj0.viewWidth / hScrollRange0);
                }

                // Show the slider, unless it is currently being dragged.
                if (obj0.state == 0 || obj0.state == 1) {
                    obj0.setState(1);
                }
                return;
        }
    }
}
