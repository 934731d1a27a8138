package reports;

import model.ReportPayload;

/**
 * Stand-in for Crashlytics' CrashlyticsReportWithSessionId (firebase-crashlytics is not served by
 * Maven): a report's content with the session it belongs to.
 */
public class Report {
    public final ReportPayload payload;
    public final String sessionId;

    public Report(ReportPayload payload, String sessionId) {
        this.payload = payload;
        this.sessionId = sessionId;
    }
}
