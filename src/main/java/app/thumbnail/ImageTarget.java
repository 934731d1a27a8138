/*
 * Supplies the context, pixel size and orientation mode that decoding scales toward.
 */
package app.thumbnail;

import android.content.Context;

public interface ImageTarget {
    Context getContext2();

    int getHeight();

    int getWidth();

    byte getOrientation();
}
