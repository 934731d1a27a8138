/*
 * Immutable navigation entry holding an id, title, icon and weight; the three-argument constructor
 * uses weight 0.
 */
package app.browser;

import android.graphics.drawable.Drawable;

public final class NavItem {
    public final int id;
    public final String title;
    public final Drawable icon;
    public final float weight;

    public NavItem(int id, String title, Drawable icon) {
        this(id, title, icon, 0);
    }

    public NavItem(int id, String title, Drawable icon, float weight) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.weight = weight;
    }
}
