/*
 * Stand-in for play-services-measurement (not served by Maven): the consent types.
 * Only what StorageCallable's measurement kinds (0-2) call.
 */
package app.tasks;

/** What a consent is for. */
public enum ConsentType {
    AD_STORAGE,
    ANALYTICS_STORAGE
}
