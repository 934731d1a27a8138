/*
 * Stand-in for play-services-measurement (not served by Maven): the service wrapper of the measurement service.
 * Only what StorageCallable's measurement kinds (0-2) call.
 */
package app.tasks;

/** Holds the measurement service its calls go to. */
public final class ServiceWrapper {
    public final AppMeasurementService service;

    public ServiceWrapper(AppMeasurementService service) {
        this.service = service;
    }
}
