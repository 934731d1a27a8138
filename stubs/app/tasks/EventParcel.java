/*
 * Stand-in for play-services-measurement (not served by Maven): the app-metadata parcel (the calling package's name and consent string).
 * Only what StorageCallable's measurement kinds (0-2) call.
 */
package app.tasks;

/** A package name and its consent string ("G1" then one character per consent type). */
public final class EventParcel {
    public final String name;
    public final String params;

    public EventParcel(String name, String params) {
        this.name = name;
        this.params = params;
    }
}
