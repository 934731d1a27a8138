package com.lorsalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Children are sorted in addView: a plain View is the divider, and the first two other children
 * are the panes.
 */
public class MasterDetailLayout extends ViewGroup {
    private LayoutController controller;

    public interface LayoutController {
        public Orientation getOrientation();
        /**
         * Must return two specs, indexed like the panes. onLayout reads both, and a longer array
         * overruns the panes.
         */
        public PaneSpec[] computePanes(int width, int height);
    }

    public enum Orientation {AUTO, PORTRAIT, LANDSCAPE};

    public void setViewController(LayoutController controller) {
        this.controller = controller;
    }

    public static class PaneSpec {
        public final int visibility, width, height, margin;
        public PaneSpec(int visibility, int width, int height, int margin) {
            this.visibility = visibility;
            this.width = width;
            this.height = height;
            this.margin = margin;
        }
    }

    private final ViewGroup[] panes = new ViewGroup[2];
    private View divider;
    private PaneSpec[] paneSpecs;

    public MasterDetailLayout(Context context) {
        super(context);
    }

    public MasterDetailLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MasterDetailLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Orientation resolveOrientation(final int width, final int height) {
        Orientation orientation = controller.getOrientation();
        // A square area counts as portrait.
        if (orientation == Orientation.AUTO)
            if (width > height)
                orientation = Orientation.LANDSCAPE;
            else
                orientation = Orientation.PORTRAIT;
        return orientation;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the full spec sizes whatever the mode, so the parent must give real bounds.
        setMeasuredDimension(width, height);
        // Without a controller the panes are not measured and paneSpecs stays null, so onLayout
        // places nothing.
        if (controller != null) {
            final PaneSpec[] specs = controller.computePanes(width, height);
            paneSpecs = specs;
            int visibleCount = 0;
            for (int i=0; i < specs.length; i++) {
                PaneSpec spec = specs[i];
                if(panes[i].getVisibility() != spec.visibility)
                    panes[i].setVisibility(spec.visibility);
                if (spec.visibility == View.VISIBLE)
                    visibleCount++;
                // INVISIBLE panes are still measured so they keep their space. Only GONE ones are
                // skipped.
                if (spec.visibility != View.GONE) {
                    final int wms = MeasureSpec.makeMeasureSpec(spec.width, MeasureSpec.EXACTLY);
                    final int hms = MeasureSpec.makeMeasureSpec(spec.height, MeasureSpec.EXACTLY);
                    panes[i].measure(wms, hms);
                }
            }
            // The divider shows only when both panes are VISIBLE. It must already be added, or
            // this throws.
            divider.setVisibility(visibleCount < panes.length ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        final PaneSpec[] specs = this.paneSpecs;
        if (specs != null) {
            // All offsets come from pane 0's size, even when pane 1 differs.
            final int paneWidth = panes[0].getMeasuredWidth();
            final int paneHeight = panes[0].getMeasuredHeight();
            final int margin;
            int dx = 0;
            int dy = 0;
            // With pane 0 gone, pane 1 sits at its own margin and the divider is not laid out.
            if (specs[0].visibility == View.GONE)
                margin = specs[1].margin;
            else{
                margin = specs[0].margin;
                if (resolveOrientation(width, height) == Orientation.LANDSCAPE) {
                    // With width 300 and margin 8, the divider sits at x=316 and pane 1 starts at
                    // 324.
                    dx = paneWidth + margin + margin;
                    final int dividerMarginTop = ((MarginLayoutParams) divider.getLayoutParams()).topMargin;
                    divider.layout(dx, dividerMarginTop + margin, dx + 1, paneHeight + margin);
                } else {
                    dy = paneHeight + margin + margin;
                    divider.layout(margin, dy, paneWidth + margin, dy + 1);
                }
                panes[0].layout(margin, margin, margin + panes[0].getMeasuredWidth(),
                        margin + panes[0].getMeasuredHeight());
            }
            // In landscape dy becomes the margin, so both panes share a top edge.
            dx += margin;
            dy += margin;
            panes[1].layout(dx, dy, dx + panes[1].getMeasuredWidth(),
                    dy + panes[1].getMeasuredHeight());
        }
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        super.addView(child, index, params);
        // Exact class test, so View subclasses count as panes. Panes must be ViewGroups or the
        // cast fails.
        if (child.getClass() == View.class)
            divider = child;
        else if (panes[0] == null)
            panes[0] = (ViewGroup) child;
        else if (panes[1] == null)
            panes[1] = (ViewGroup) child;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // MarginLayoutParams is required because onLayout casts the divider's params.
        return new MarginLayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
