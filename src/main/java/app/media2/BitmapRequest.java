/*
 * Carries a target, a rotation and a bitmap config for a decode, with the config chosen from the
 * platform level and a user preference.
 */
package app.media2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;

import app.thumbnail.ImageTarget;

public final class BitmapRequest {
    public final ImageTarget source;
    public final int mRotation;
    public Bitmap.Config config;
    public boolean flag = false;

    public BitmapRequest(ImageTarget bmp, int rotation, int option) {
        source = bmp;
        mRotation = rotation;
        // The option argument is not stored; config starts from defaultConfig and can be
        // reassigned later.
        config = defaultConfig(bmp.getContext2());
    }

    public static Bitmap.Config defaultConfig(Context context) {
        // Below API 26 the "photoHighQuality" preference picks ARGB_8888 when true and RGB_565
        // otherwise, defaulting to RGB_565. From API 26 on, HARDWARE is used whatever the
        // preference says.
        if (Build.VERSION.SDK_INT < 26) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            return pref.getBoolean("photoHighQuality", false) ?
                    Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        }
        return Bitmap.Config.HARDWARE;
    }

    @Override
    public final String toString() {
        // cacheName is printed as a fixed null.
        return "BitmapRequest{" +
                "mRotation=" + mRotation +
                ", cacheName=null" +
                '}';
    }
}
