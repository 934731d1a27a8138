/*
 * Binds a NavItem to a row holding a BitmapView thumbnail and a text label, drawing bitmap icons
 * through setBitmap and other drawables as plain images.
 */
package app.browser;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.lorsalor.widget.BitmapView;

public final class ImageTextHolder extends ItemViewHolder2 {

    public final BitmapView thumbnail;
    public final TextView label;

    public ImageTextHolder(View view) {
        super(view);
        thumbnail = view.findViewById(R.id.thumbnail);
        label = view.findViewById(R.id.label);
    }

    @Override
    public final void bind(Object obj) {
        NavItem item = (NavItem) obj;
        Drawable drawable = item.icon;
        // Bitmap icons go to setBitmap together with the item's weight; any other drawable,
        // including null, is set directly with a scale type picked by the item id.
        if (drawable instanceof BitmapDrawable) {
            thumbnail.setScaleType((byte) 2);
            thumbnail.setBitmap(((BitmapDrawable) drawable).getBitmap(), item.weight);
        } else {
            thumbnail.setScaleType(item.id == 2 ? (byte) 0 : (byte) 1);
            thumbnail.setImageDrawable(drawable);
        }
        label.setText(item.title);
    }
}
