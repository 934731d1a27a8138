/*
 * Listener that ignores every callback and always reports itself cancelled, so any caller checking
 * isCancelled sees a cancelled run.
 */
package com.lorsalor.iso;

public final class NullListener implements Listener {
    @Override
    public final void onStart(int size) {
    }

    @Override
    public final void onEntry(final int size, final Object entry) {
    }

    @Override
    public final void onFinish(int size) {
    }

    @Override
    public final boolean isCancelled() {
        return true;
    }
}
