/*
 * A Callable that yields a Bitmap and is also Describable.
 */
package app.thumbnail;

import app.view.Describable;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;

public interface BitmapTask extends Callable<Bitmap>, Describable {
}
