package app.errors;

import errors.ErrorSink;

/**
 * A screen that shows the errors of its background work: the ErrorSink of the fragments.
 */
public interface ErrorHandler extends ErrorSink {
}
