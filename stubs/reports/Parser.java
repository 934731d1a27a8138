package reports;

/**
 * Stand-in for Crashlytics' OnDemandCounter (firebase-crashlytics is not served by Maven): counts
 * the on-demand reports recorded and dropped. app.upload's RateLimiter only keeps it, so it has no
 * members here.
 */
public class Parser {
}
