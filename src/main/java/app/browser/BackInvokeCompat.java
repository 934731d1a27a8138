/*
 * Thin static wrappers over newer Android APIs: casting an untyped object to a back-invoked
 * callback, reading the storage volume extra with the typed getParcelable overload, and
 * registering a back callback at overlay priority.
 */
package app.browser;

import android.os.Bundle;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class BackInvokeCompat {

    public static OnBackInvokedCallback toCallback(Object callback) {
        return (OnBackInvokedCallback) callback;
    }

    public static Object getStorageVolume(Bundle arguments, Class type) {
        return arguments.getParcelable("android.os.storage.extra.STORAGE_VOLUME", type);
    }

    public static void registerCallback(OnBackInvokedDispatcher onBackInvokedDispatcher,
            android.window.OnBackInvokedCallback callback) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                callback);
    }
}
