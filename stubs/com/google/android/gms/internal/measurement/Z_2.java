package com.google.android.gms.internal.measurement;

/**
 * Stand-in for play-services-measurement's "max user properties" task (shrunk to Z_2; not served
 * by Maven): answers the receiver with the number of user properties the client keeps per origin.
 */
public final class Z_2 implements Runnable {
    public final k0_2 client;
    public final String origin;
    public final G_2 receiver;
    public final int kind;

    public Z_2(k0_2 client, String origin, G_2 receiver, int kind) {
        this.client = client;
        this.origin = origin;
        this.receiver = receiver;
        this.kind = kind;
    }

    @Override
    public void run() {
        receiver.b(G_2.answer(k0_2.MAX_USER_PROPERTIES));
    }
}
