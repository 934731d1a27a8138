package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's default shared preferences (androidx PreferenceManager's file).
 */
public final class PrefsUtil {
    private PrefsUtil() {
    }

    /** The file PreferenceManager.getDefaultSharedPreferences reads. */
    public static String getSharedPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
