package app.imaging;

import android.graphics.BitmapFactory;

/**
 * Picks BitmapFactory's inSampleSize for a target size.
 */
public final class SampleSizeCalculator {
    private SampleSizeCalculator() {
    }

    /**
     * The largest power of two that still leaves the decoded side at least target pixels. For
     * example, target 300 and actual 1300 give 4 (325 pixels). A target of 0 or less keeps 1.
     */
    public static void calculate(int target, int actual, BitmapFactory.Options options) {
        int sampleSize = 1;
        if (target > 0) {
            while (actual / (sampleSize * 2) >= target) {
                sampleSize *= 2;
            }
        }
        options.inSampleSize = sampleSize;
    }
}
