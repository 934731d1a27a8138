package model;

/**
 * Stand-in for Crashlytics' CrashlyticsReport (firebase-crashlytics is not served by Maven): the
 * content of one crash report, handed to the transport as an event's payload. app.upload's
 * RateLimiter only passes it on, so it has no members here.
 */
public class ReportPayload {
}
