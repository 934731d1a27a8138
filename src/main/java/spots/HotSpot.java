package spots;

import android.graphics.Rect;
import android.view.View;

/**
 * A view that answers taps in its area of a HotSpotFrameLayout; rect is its hit rectangle in the
 * layout, updated at each layout.
 */
public final class HotSpot {
    public final View view;
    public final Rect rect = new Rect();

    public HotSpot(View view) {
        this.view = view;
    }
}
