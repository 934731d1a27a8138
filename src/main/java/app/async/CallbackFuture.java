/*
 * A raw Future that is completed from outside with a size source and an outcome.
 */
package app.async;

import app.core.Outcome;
import app.metric.LongSource;

import java.util.concurrent.Future;

public interface CallbackFuture extends Future {
    void complete(LongSource size, Outcome outcome);
}
