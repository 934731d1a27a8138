/*
 * A StateListDrawable subclass that adds no behavior of its own.
 */
package app.ui;

import android.graphics.drawable.StateListDrawable;

public final class SelectorDrawable extends StateListDrawable {

}
