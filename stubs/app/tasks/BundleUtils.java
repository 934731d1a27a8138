/*
 * Stand-in for play-services-measurement (not served by Maven): the event bundle helpers.
 * Only what BlockGroup's engagement role and TaskRunnable call.
 */
package app.tasks;

import android.os.Bundle;

/** Puts the screen into an event's parameters. */
public final class BundleUtils {
    private BundleUtils() {
    }

    public static void addScreenInfo(Object screen, Bundle bundle, boolean overwrite) {
        if (screen == null) {
            if (overwrite) {
                bundle.remove("_sn");
            }
            return;
        }
        if (overwrite || !bundle.containsKey("_sn")) {
            bundle.putString("_sn", screen.toString());
        }
    }
}
