/*
 * Unchecked error naming a required feature; its message is "Missing " followed by that feature.
 */
package app.status;

import com.google.android.gms.common.Feature;

public final class MissingApiException extends UnsupportedOperationException {
  public final Feature api;

  public MissingApiException(Feature api) {
    this.api = api;
  }

  @Override
  public String getMessage() {
    return "Missing " + api;
  }
}
