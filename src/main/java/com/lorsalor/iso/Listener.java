/*
 * Progress callbacks with a size and indexed entries, plus a cancellation check; NONE ignores all
 * of them.
 */
package com.lorsalor.iso;

public interface Listener {
    NullListener NONE = new NullListener();

    void onStart(int size);

    void onEntry(int index, Object entry);

    void onFinish(int size);

    boolean isCancelled();

}
