/*
 * Callback told when a connection is established or suspended.
 */
package app.status;

public interface ConnectionListener {
  void onConnectionSuspended(int cause);

  void onConnected();
}
