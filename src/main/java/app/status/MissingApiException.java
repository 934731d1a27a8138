package app.status;

import api.ApiFeature;

public final class MissingApiException extends UnsupportedOperationException {
  public final ApiFeature api;

  public MissingApiException(ApiFeature api) {
    this.api = api;
  }

  @Override
  public String getMessage() {
    return "Missing " + api;
  }
}
