package app.common;

import app.bits.LockHandle;
import app.bits.LockHandler;

/**
 * A slot built as (kind, key): the viewer keeps one file's cached bytes in it (key = the file,
 * value = the bytes), and a file system keeps the notice for its user in it (kind 12): the last
 * recorded handle, handed to the handler once one is set.
 */
public final class HotSpot {
    public final int kind;
    public final Object key;
    public Object value;
    public Object handler;
    public Object handle;

    public HotSpot(int kind, Object key) {
        this.kind = kind;
        this.key = key;
    }

    /**
     * Keeps the notice, and hands it to the handler if one is set.
     */
    public final void record(LockHandle notice) {
        this.handle = notice;
        Object current = this.handler;
        if (current instanceof LockHandler) {
            ((LockHandler) current).register(notice);
        }
    }
}
