/*
 * Carries a Status as an ApiException, so callers can catch it.
 */
package app.status;

import com.google.android.gms.common.api.ApiException;

import com.google.android.gms.common.api.Status;

public final class StatusException extends ApiException {
  public StatusException(Status status) {
    super(status);
  }
}
