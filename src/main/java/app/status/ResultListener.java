package app.status;

import api.ResultInfo;

public interface ResultListener {
  void onResult(ResultInfo result);
}
