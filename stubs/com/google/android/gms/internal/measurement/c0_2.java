package com.google.android.gms.internal.measurement;

/**
 * Stand-in for play-services-measurement's lookup task (shrunk to c0_2; not served by Maven):
 * answers the receiver with, by selector, 0 the cached app id, 1 the current screen name, 2 a new
 * event id, 3 the app instance id, 4 the GMP app id.
 */
public final class c0_2 implements Runnable {
    public final k0_2 client;
    public final G_2 receiver;
    public final int selector;

    public c0_2(k0_2 client, G_2 receiver, int selector) {
        this.client = client;
        this.receiver = receiver;
        this.selector = selector;
    }

    @Override
    public void run() {
        Object value;
        switch (selector) {
            case 0:
                value = client.cachedAppId;
                break;
            case 1:
                value = client.currentScreenName;
                break;
            case 2:
                value = client.nextEventId();
                break;
            case 3:
                value = client.appInstanceId();
                break;
            default:
                value = client.gmpAppId;
                break;
        }
        receiver.b(G_2.answer(value));
    }
}
