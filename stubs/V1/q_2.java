package V1;

/**
 * Stand-in for the Crashlytics session type (shrunk to V1.q_2; not served by Maven) that
 * app.logging's log listeners receive. The app reads nothing of it.
 */
public final class q_2 {
}
