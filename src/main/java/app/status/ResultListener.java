/*
 * Callback that receives the ConnectionResult of a connection attempt.
 */
package app.status;

import com.google.android.gms.common.ConnectionResult;

public interface ResultListener {
  void onResult(ConnectionResult result);
}
