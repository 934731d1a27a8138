package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for play-services-measurement's result receiver (shrunk to G_2; not served by Maven):
 * a task of the client answers into it with b(Bundle); the caller waits for the answer with c.
 */
public final class G_2 {
    private final CountDownLatch answered = new CountDownLatch(1);
    private Bundle answer;

    /** Takes the task's answer (a bundle whose "r" holds the value, or the value bundle itself). */
    public void b(Bundle bundle) {
        synchronized (this) {
            answer = bundle;
        }
        answered.countDown();
    }

    /** The answer, waiting at most timeoutMs for it; null when none came in time. */
    public Bundle c(long timeoutMs) {
        try {
            answered.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            return answer;
        }
    }

    /** The value under "r" in an answer, or null when there is none; a value of another type is refused. */
    public static Object f(Bundle bundle, Class<?> type) {
        Object value = bundle == null ? null : bundle.get("r");
        if (value != null && !type.isInstance(value)) {
            throw new ClassCastException("Unexpected object type. Expected, Received: " + type.getCanonicalName()
                    + ", " + value.getClass().getCanonicalName());
        }
        return value;
    }

    /** An answer holding value under "r". */
    static Bundle answer(Object value) {
        Bundle bundle = new Bundle();
        if (value instanceof String) {
            bundle.putString("r", (String) value);
        } else if (value instanceof Long) {
            bundle.putLong("r", (Long) value);
        } else if (value instanceof Integer) {
            bundle.putInt("r", (Integer) value);
        } else if (value instanceof java.util.ArrayList) {
            bundle.putSerializable("r", (java.util.ArrayList<?>) value);
        }
        return bundle;
    }
}
