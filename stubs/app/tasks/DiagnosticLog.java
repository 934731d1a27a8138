/*
 * Stand-in for play-services-measurement (not served by Maven): the diagnostic log and its channels.
 * Only what BlockGroup's engagement role and TaskRunnable call.
 */
package app.tasks;

/** The diagnostic log: a verbose channel and an events channel. */
public final class DiagnosticLog {
    public final EventLogger verbose = new EventLogger("Verbose");
    public final EventLogger events = new EventLogger("Events");
}
