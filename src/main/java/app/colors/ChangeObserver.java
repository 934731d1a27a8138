/*
 * Content observer whose behaviour is fixed by a kind set in each constructor: kind 0 watches a
 * SafFileSystem tree, kind 1 forwards changes to a CursorAdapter, and kinds 2 and 3 act on w1 and
 * E1_2 owners. The target is stored as a plain Object and cast back in each callback according to
 * kind, so kind and target type must always match. Kind 0 is handled in the two-argument onChange.
 * The other kinds reach the one-argument onChange, because the platform's default two-argument
 * onChange calls it.
 */
package app.colors;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.google.android.gms.internal.measurement.E1_2;

import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.cursoradapter.widget.CursorAdapter;
import l.w1;

public final class ChangeObserver extends ContentObserver {
    public final int kind;
    public final Object target;

    /**
     * Kind 3 passes a null handler, so changes are delivered directly instead of being posted to a
     * looper.
     */
    public ChangeObserver(E1_2 source) {
        super(null);
        this.kind = 3;
        this.target = source;
    }

    @Override // android.database.ContentObserver
    public boolean deliverSelfNotifications() {
        // Only kind 1 asks to hear about changes it caused itself; every other kind keeps the
        // platform default.
        switch (this.kind) {
            case 1:
                return true;
            default:
                return super.deliverSelfNotifications();
        }
    }

    @Override // android.database.ContentObserver
    public void onChange(boolean selfChange) {
        switch (this.kind) {
            case 1:
                // CursorAdapter.onContentChanged requeries only while auto-requery is set and the
                // cursor is still open. A closed cursor is left alone.
                try {
                    java.lang.reflect.Method changed = CursorAdapter.class.getDeclaredMethod("onContentChanged");
                    changed.setAccessible(true);
                    changed.invoke(this.target);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            case 2:
                ((AtomicBoolean) ((w1) this.target).a_3).set(true);
                return;
            case 3:
                E1_2 source = (E1_2) this.target;
                // There are two separate lock scopes: the object in f guards clearing g and
                // running c, and the source object itself guards the look at h.
                synchronized (source.f) {
                    source.g = null;
                    source.c.run();
                }
                synchronized (source) {
                    Iterator it = source.h.iterator();
                    if (it.hasNext()) {
                        if (it.next() == null) {
                            throw null;
                        }
                        throw new ClassCastException();
                    }
                }
                return;
            default:
                super.onChange(selfChange);
                return;
        }
    }

    public ChangeObserver(w1 owner) {
        super(null);
        this.kind = 2;
        // A null owner fails here at construction rather than at the first change.
        Objects.requireNonNull(owner);
        this.target = owner;
    }

    public ChangeObserver(CursorAdapter adapter) {
        // new Handler() binds to the looper of the constructing thread, so this must be built on a
        // thread with a looper, and changes are posted back to it.
        super(new Handler());
        this.kind = 1;
        this.target = adapter;
    }

    public ChangeObserver(SafFileSystem fileSystem, Handler handler) {
        // Kind 0 uses the caller's handler; mount passes one bound to the main looper.
        super(handler);
        this.kind = 0;
        this.target = fileSystem;
    }

    @Override  // android.database.ContentObserver
    public void onChange(boolean selfChange, Uri uri) {
        switch (this.kind) {
            case 0:
                SafFileSystem fileSystem = (SafFileSystem)this.target;
                // closeAll sets the observer to null, so a change that arrives after a registered
                // file system was closed is dropped.
                if(fileSystem.timestamp != -1) {
                    ChangeObserver current = fileSystem.observer;
                    if(current == null) {
                        return;
                    }
                }

                // Probing the root shows whether the tree can still be reached; if the provider
                // refuses, the whole file system is closed and its observer and receiver are
                // unregistered.
                try {
                    fileSystem.closeRootDescriptor();
                }
                catch(IOException e) {
                    fileSystem.closeAll();
                }

                return;
            default:
                super.onChange(selfChange, uri);
                return;
        }
    }
}
