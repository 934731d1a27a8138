/*
 * Overrides each of ErrorSink's two methods in turn and calls both on each sink, showing that the
 * method not overridden forwards to the overridden one.
 */
package errors;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Callers use error() or onError(); a sink that overrides either one gets both. */
public class ErrorSinkTest {

    @Test
    public void eitherOverrideReceivesBothNames() {
        List<String> got = new ArrayList<>();
        ErrorSink viaError = new ErrorSink() {
            @Override
            public void error(String message, Throwable t) {
                got.add("error:" + message);
            }
        };
        ErrorSink viaOnError = new ErrorSink() {
            @Override
            public void onError(String message, Throwable t) {
                got.add("onError:" + message);
            }
        };
        Throwable t = new RuntimeException();
        viaError.onError("a", t);
        viaError.error("b", t);
        viaOnError.error("c", t);
        viaOnError.onError("d", t);
        // The prefix names the override that ran and the list keeps call order, so each pair
        // proves both entry points reached the same method.
        assertEquals(List.of("error:a", "error:b", "onError:c", "onError:d"), got);
    }
}
