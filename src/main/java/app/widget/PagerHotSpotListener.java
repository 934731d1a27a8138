/*
 * Handles taps on two hot-spot views by moving the fragment's pager one page forward or back, and
 * ignores taps until both pager and adapter exist.
 */
package app.widget;

import android.view.View;

import app.browser.MediaPagerFragment;

/**
 * Turns the viewer's page when its next or previous hot spot is tapped.
 */
public final class PagerHotSpotListener implements View.OnClickListener {
    public final MediaPagerFragment fragment;
    public final View nextPage;
    public final View previousPage;

    public PagerHotSpotListener(MediaPagerFragment fragment, View nextPage, View previousPage) {
        this.fragment = fragment;
        this.nextPage = nextPage;
        this.previousPage = previousPage;
    }

    @Override
    public void onClick(View view) {
        if (fragment.viewPager == null || fragment.pagerAdapter == null) {
            return;
        }
        int current = fragment.viewPager.getCurrentItem();
        // Any other view leaves target equal to current. The range check then drops a step past
        // either end: next with current 4 and 5 items gives 5, which is skipped.
        int target = view == nextPage ? current + 1 : view == previousPage ? current - 1 : current;
        if (target != current && target >= 0 && target < fragment.pagerAdapter.getItemCount()) {
            fragment.viewPager.setCurrentItem(target);
        }
    }
}
