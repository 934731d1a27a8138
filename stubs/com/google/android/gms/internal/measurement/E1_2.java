package com.google.android.gms.internal.measurement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for play-services-measurement's content-resolver configuration loader (not served by
 * Maven), with only what ChangeObserver (kind 3) uses: when the observed content changes, the
 * cached values g are dropped under the lock f, the invalidation c runs, and the listeners h are
 * told.
 */
public final class E1_2 {
    public final Object f = new Object();
    public volatile Map g;
    public final Runnable c;
    public final List h = new ArrayList();

    public E1_2(Runnable c) {
        this.c = c;
    }
}
