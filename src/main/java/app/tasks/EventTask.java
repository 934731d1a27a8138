/*
 * Runnable with three behaviours chosen by mode; its inputs sit in untyped fields and are cast
 * back to the types each mode expects. Mode 0 records on the service's main queue which app and
 * trigger identity are pending. Mode 1 hands its values to a TriggerRegistrar. Mode 2 or any other
 * value logs a screen view built from a bundle and two trigger identities. The five-argument
 * constructor always sets mode 2, and the six-argument one takes the mode from the caller.
 */
package app.tasks;

import android.os.Bundle;

import java.util.Objects;

public final class EventTask implements Runnable {
    public final int mode;
    /**
     * Meaning depends on mode: trigger name in mode 0, name passed to register in mode 1, event
     * Bundle in mode 2.
     */
    public final Object name;
    public final Object value;
    public final Object extra;
    public final long time;
    public final Object target;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                String appName = (String) this.value;
                ServiceWrapper wrapper = (ServiceWrapper) this.target;
                String triggerName = (String) this.name;
                // A null name clears the pending trigger only when no app is pending or the same
                // app is pending; a different pending app is left as it is.
                if (triggerName == null) {
                    AppMeasurementService service = wrapper.service;
                    service.getTaskQueue().checkMain();
                    String pendingApp = service.pendingTriggerApp;
                    if (pendingApp == null || pendingApp.equals(appName)) {
                        service.pendingTriggerApp = appName;
                        service.pendingTrigger = null;
                    }
                } else {
                    TriggerIdentity trigger = new TriggerIdentity((String) extra, triggerName, time);
                    AppMeasurementService service2 = wrapper.service;
                    service2.getTaskQueue().checkMain();
                    String pendingApp2 = service2.pendingTriggerApp;
                    if (pendingApp2 != null) {
                        pendingApp2.equals(appName);
                    }
                    // With a name given, the app and a new identity built from extra, name and
                    // time replace any pending entry, whichever app held it.
                    service2.pendingTriggerApp = appName;
                    service2.pendingTrigger = trigger;
                }
                break;
            case 1:
                ((TriggerRegistrar) target).register(time, extra, (String) name, (String) value);
                break;
            default:
                ScreenTracker xScreenTracker = (ScreenTracker) target;
                Bundle bundle = (Bundle) name;
                TriggerIdentity xTriggerIdentity = (TriggerIdentity) value;
                TriggerIdentity xTriggerIdentity2 = (TriggerIdentity) extra;
                xScreenTracker.getClass();
                // Screen name and class are removed from the caller's own Bundle before it is
                // passed to createEvent.
                bundle.remove("screen_name");
                bundle.remove("screen_class");
                EventFactory screenEvents = ((AnalyticsService) xScreenTracker.host).screenEvents;
                AnalyticsService.requireInitialized(screenEvents);
                Bundle bundleCreateEvent = screenEvents.createEvent("screen_view", bundle, null, false);
                xScreenTracker.logScreenView(xTriggerIdentity, xTriggerIdentity2, this.time, true, bundleCreateEvent);
                break;
        }
    }

    public EventTask(ScreenTracker xScreenTracker, Bundle bundle, TriggerIdentity xTriggerIdentity, TriggerIdentity xTriggerIdentity2, long time) {
        this.mode = 2;
        this.name = bundle;
        this.value = xTriggerIdentity;
        this.extra = xTriggerIdentity2;
        this.time = time;
        Objects.requireNonNull(xScreenTracker);
        this.target = xScreenTracker;
    }

    public EventTask(Object target, String name, String value, Object extra, long time, int mode) {
        this.mode = mode;
        this.name = name;
        this.value = value;
        this.extra = extra;
        this.time = time;
        this.target = target;
    }
}
