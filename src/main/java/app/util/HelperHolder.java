package app.util;

import com.google.android.gms.common.wrappers.PackageManagerWrapper;

import android.content.Context;

public final class HelperHolder {
    public static final HelperHolder instance = new HelperHolder();
    public PackageManagerWrapper helper;

    public HelperHolder() {
        this.helper = null;
    }

    /**
     * One PackageManagerWrapper is created lazily under a lock on instance. It keeps the application
     * context when there is one, and later contexts are ignored.
     */
    public static PackageManagerWrapper getHelper(Context context) {
        PackageManagerWrapper helper;
        synchronized (instance) {
            if (instance.helper == null) {
                Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                instance.helper = new PackageManagerWrapper(applicationContext);
            }
            helper = instance.helper;
        }
        return helper;
    }
}
