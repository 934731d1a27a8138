/*
 * Stand-in for play-services-measurement (not served by Maven): the measurement service's trigger-URI part.
 * Only what TaskRunnable, StorageCallable's measurement kinds and EventTask call.
 */
package app.tasks;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The measurement service's per-app part: the store, the consents and app instance ids per
 * package, and the "trigger URIs available" notifications to the packages queued in triggerQueue.
 */
public final class AppMeasurementService {
    public final ArrayDeque<String> triggerQueue = new ArrayDeque<>();
    public final MeasurementStore store = new MeasurementStore();
    public final Map<String, ConsentSettings> consents = new HashMap<>();
    public final Map<String, AppInstance> instances = new HashMap<>();
    public boolean initialized = true;
    public final ContextHolder contextHolder;
    public final AnalyticsService service;
    public long lastTriggerTime;
    /** The app whose screen change waits, and the screen it waits with (EventTask mode 0). */
    public String pendingTriggerApp;
    public TriggerIdentity pendingTrigger;

    public AppMeasurementService(Context context, AnalyticsService service) {
        this.contextHolder = new ContextHolder(context);
        this.service = service;
    }

    public TaskQueue getTaskQueue() {
        return new TaskQueue(service);
    }

    public AnalyticsService.Clock getClock() {
        return service.clock;
    }

    public DiagnosticLog getLogger() {
        return service.log;
    }

    public void assertInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Not initialized");
        }
    }

    public static void checkInitialized(MeasurementStore store) {
        if (store == null || !store.initialized) {
            throw new IllegalStateException("Component not initialized");
        }
    }

    public List<Object> findAll(String name) {
        checkInitialized(store);
        return store.findAll(name);
    }

    /** The consents stored for a package; none stored grants all. */
    public synchronized ConsentSettings getConsentSettings(String packageName) {
        ConsentSettings settings = consents.get(packageName);
        return settings != null ? settings : new ConsentSettings(100);
    }

    /** The app instance of a package, made with a new random id on first use. */
    public synchronized AppInstance createAppInstance(EventParcel app) {
        AppInstance instance = instances.get(app.name);
        if (instance == null) {
            instance = new AppInstance(UUID.randomUUID().toString().replace("-", ""));
            instances.put(app.name, instance);
        }
        return instance;
    }

    /** One app's measurement identity. */
    public static final class AppInstance {
        public final String appInstanceId;

        public AppInstance(String appInstanceId) {
            this.appInstanceId = appInstanceId;
        }

        public String getAppInstanceId() {
            return appInstanceId;
        }
    }

    /** Drops the packages already notified. */
    public synchronized void flushTriggers() {
        triggerQueue.clear();
    }

    /** The context the broadcasts are sent from. */
    public static final class ContextHolder {
        public final Context context;

        public ContextHolder(Context context) {
            this.context = context;
        }
    }

    /** The service's task thread. */
    public static final class TaskQueue {
        public final AnalyticsService service;

        public TaskQueue(AnalyticsService service) {
            this.service = service;
        }

        public void checkMain() {
            if (android.os.Looper.myLooper() != service.getHandler().getLooper()) {
                throw new IllegalStateException("Called on the wrong thread");
            }
        }
    }
}
