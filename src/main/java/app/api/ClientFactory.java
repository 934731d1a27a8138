/*
 * Declares the abstract hook that builds a ClientConnection from an Android context, a looper,
 * client settings, an options object, and a connection listener and a result listener.
 */
package app.api;

import app.colors.DragHelper;
import app.status.ClientConnection;
import app.status.ConnectionListener;
import app.status.ResultListener;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.ClientSettings;

public abstract class ClientFactory extends DragHelper {
    public abstract ClientConnection createClient(Context context, Looper looper, ClientSettings clientSettings, Object options, ConnectionListener connectionListener, ResultListener resultListener);
}
