package app.util;

import A0.l_2;

import android.content.Context;

public final class HelperHolder {
    public static final HelperHolder instance = new HelperHolder();
    public l_2 helper;

    public HelperHolder() {
        this.helper = null;
    }

    /**
     * One l_2 is created lazily under a lock on instance. It keeps the application context when
     * there is one, and later contexts are ignored.
     */
    public static l_2 getHelper(Context context) {
        l_2 helper;
        synchronized (instance) {
            if (instance.helper == null) {
                Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                instance.helper = new l_2(applicationContext, (byte) 0);
            }
            helper = instance.helper;
        }
        return helper;
    }
}
