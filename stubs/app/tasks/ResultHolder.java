/*
 * Stand-in for play-services-measurement (not served by Maven): a query result wrapper.
 * Only what StorageCallable's measurement kinds (0-2) call.
 */
package app.tasks;

import java.util.List;

/** The records a query found. */
public final class ResultHolder {
    public final List<Object> results;

    public ResultHolder(List<Object> results) {
        this.results = results;
    }
}
