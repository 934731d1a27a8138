/*
 * Adds nothing to SortedItemList; it only passes the presenter on.
 */
package app.browser;

import com.google.android.gms.internal.measurement.d2_2;

public final class ThumbnailAdapter extends SortedItemList {
    public ThumbnailAdapter(d2_2 presenter) {
        super(presenter);
    }
}
