/*
 * Supplies file-type icons as vector drawables. Each one is created lazily and kept in a
 * SparseArray keyed by its type byte, so later requests return the same Drawable instance. A new
 * icon gets the current colorFilter, which starts as a dark-gray SRC_ATOP tint; if colorFilter is
 * null when an icon is first created, that icon stays untinted.
 */
package app.browser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.lorsalor.explorer.R;

public final class IconDrawableCache {

    public final Resources resources;
    public ColorFilter colorFilter;
    public final SparseArray drawables;

    /**
     * SRC_ATOP paints dark gray only over the drawable's opaque pixels, so the icon shape is kept
     * but recolored.
     */
    public final static PorterDuffColorFilter TINT_FILTER =
        new PorterDuffColorFilter(
            Color.DKGRAY,
            PorterDuff.Mode.SRC_ATOP);

    public IconDrawableCache(Context context) {
        drawables = new SparseArray();
        this.resources = context.getResources();
        this.colorFilter = TINT_FILTER;
    }

    /**
     * Cached drawables are shared, so changing colorFilter later affects only icons not yet
     * created, and any change made to a returned drawable shows everywhere that instance is used.
     */
    public final Drawable getIcon(byte index) {
        Drawable ret = (Drawable) drawables.get(index);
        if(ret == null) {
            ret = createIcon(index, resources);
            if(IconDrawableCache.this.colorFilter != null)
                ret.setColorFilter(IconDrawableCache.this.colorFilter);
            drawables.put(index, ret);
            if(IconDrawableCache.this.colorFilter != null)
                ret.setColorFilter(IconDrawableCache.this.colorFilter);
        }
        return ret;
    }

    public static VectorDrawableCompat createIcon(byte index, Resources resources) {
        int id = R.drawable.ic_file_default;
        // The index values are single bits (1, 2, 4, 8, 16), but only an exact match picks an
        // icon; a combined value such as 6 (the image and pdf bits) falls through to the default
        // file icon.
        switch (index) {
            case 1:
                id = R.drawable.ai_files_32;
                break;
            case 2:
                id = R.drawable.ai_file_image_32;
                break;
            case 4:
                id = R.drawable.ai_file_pdf_32;
                break;
            case 8:
                id = R.drawable.ai_file_video_32;
                break;
            case 16:
                id = R.drawable.ai_file_music_32;
                break;
        }
        return VectorDrawableCompat.create(resources, id, null);
    }
}
