/*
 * Contract for a service client connection: starting it with an account accessor and a scope set,
 * tearing it down or restarting it, reporting its connection and authentication state, and
 * exposing its session, features and error code.
 */
package app.status;

import com.google.android.gms.common.Feature;

import com.google.android.gms.common.internal.BaseGmsClient.SignOutCallbacks;

import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.common.internal.BaseGmsClient.ConnectionProgressReportCallbacks;

import java.util.Set;

public interface ClientConnection {
  void disconnect();

  void requestAuth(ConnectionProgressReportCallbacks callbacks);

  String getSessionId();

  boolean isConnecting();

  void connect(IAccountAccessor accessor, Set scopes);

  boolean isConnected();

  boolean isAuthenticated();

  Set getScopes();

  void setCallbacks(SignOutCallbacks callbacks);

  int getErrorCode();

  void setAccountName(String accountName);

  Feature[] getFeatures();

  void reconnect();
}
