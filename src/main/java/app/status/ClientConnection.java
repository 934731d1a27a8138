package app.status;

import api.ApiFeature;

import callbacks.CallbackHolder;

import client.AccountAccessor;
import client.ConnectCallbacks;

import java.util.Set;

public interface ClientConnection {
  void disconnect();

  void requestAuth(ConnectCallbacks callbacks);

  String getSessionId();

  boolean isConnecting();

  void connect(AccountAccessor accessor, Set scopes);

  boolean isConnected();

  boolean isAuthenticated();

  Set getScopes();

  void setCallbacks(CallbackHolder callbacks);

  int getErrorCode();

  void setAccountName(String accountName);

  ApiFeature[] getFeatures();

  void reconnect();
}
