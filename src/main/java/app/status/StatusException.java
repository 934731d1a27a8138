package app.status;

import api.StatusFailure;

import com.google.android.gms.common.api.Status;

public final class StatusException extends StatusFailure {
  public StatusException(Status status) {
    super(status);
  }
}
