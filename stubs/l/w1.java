package l;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for play-services' Gservices-style value loader (not served by Maven), with only what
 * ChangeObserver (kind 2) uses: a_3 is the flag that a content change sets so that the cached
 * values are read again.
 */
public final class w1 {
    public final Object a_3 = new AtomicBoolean();
}
