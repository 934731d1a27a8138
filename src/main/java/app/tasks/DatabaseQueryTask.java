/*
 * Callable that runs one query on a wrapped service's measurement store with the app id, origin
 * and name given at construction. Each call asserts the service is initialized, checks its store,
 * and then runs the query. Kinds 0 and 1 call findByFilter, and kind 2 or any other value calls
 * findAll, all with the same three arguments.
 */
package app.tasks;

import java.util.concurrent.Callable;

public final class DatabaseQueryTask implements Callable {
    /**
     * Picks the query: 0 or 1 gives findByFilter, and 2 or any other value gives findAll.
     */
    public final int kind;
    public final String appId;
    public final String origin;
    public final String name;
    public final ServiceWrapper owner;

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                ServiceWrapper target = this.owner;
                // The service is asserted initialized before its store field is read, and the
                // store is checked again before the query runs.
                target.service.assertInitialized();
                MeasurementStore store = target.service.store;
                AppMeasurementService.checkInitialized(store);
                return store.findByFilter(appId, origin, name);
            case 1:
                ServiceWrapper target2 = this.owner;
                target2.service.assertInitialized();
                MeasurementStore store2 = target2.service.store;
                AppMeasurementService.checkInitialized(store2);
                return store2.findByFilter(appId, origin, name);
            case 2:
                ServiceWrapper target3 = this.owner;
                target3.service.assertInitialized();
                MeasurementStore store3 = target3.service.store;
                AppMeasurementService.checkInitialized(store3);
                return store3.findAll(appId, origin, name);
            default:
                ServiceWrapper target4 = this.owner;
                target4.service.assertInitialized();
                MeasurementStore store4 = target4.service.store;
                AppMeasurementService.checkInitialized(store4);
                return store4.findAll(appId, origin, name);
        }
    }

    public DatabaseQueryTask(final ServiceWrapper owner, String appId, String origin, String name, int kind) {
        this.kind = kind;
        this.appId = appId;
        this.origin = origin;
        this.name = name;
        this.owner = owner;
    }

}
