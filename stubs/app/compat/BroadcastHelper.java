/*
 * Stand-in for play-services-measurement's API 34 broadcast helper (not served by Maven). Only
 * what TaskRunnable calls.
 */
package app.compat;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Sends a broadcast with options (API 34). */
public final class BroadcastHelper {
    private BroadcastHelper() {
    }

    /** The options the broadcast is sent with (here as given). */
    public static BroadcastOptions prepareOptions(BroadcastOptions options) {
        return options;
    }

    public static void sendBroadcastWithOptions(Context context, Intent intent, Bundle options) {
        context.sendBroadcast(intent, null, options);
    }
}
