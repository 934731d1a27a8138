/*
 * Base for Binder client proxies that works in two steps. A subclass gets a request from
 * newRequestParcel, which writes the descriptor as the interface token, then passes it to a
 * transact helper that sends it through the held IBinder and always recycles the request. The
 * helpers differ in who owns the reply. transactChecked and transactReply hand it to the caller,
 * who must recycle it; transactVoid recycles it itself; transactOneway asks for none. When the
 * remote side writes an exception into the reply, readException rethrows it before any reply is
 * returned.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteServiceProxy implements IInterface {

    public final int kind;

    public final IBinder binder;
    public final String descriptor;

    public RemoteServiceProxy(IBinder remote, String interfaceName, int kind) {
        this.kind = kind;
        this.binder = remote;
        this.descriptor = interfaceName;
    }

    @Override
    public final IBinder asBinder() {
        switch (kind) {
            case 0: return binder;
            default: return binder;
        }
    }

    public final Parcel newRequestParcel() {
        switch (kind) {
            case 0: {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(descriptor);
                return data;
            }
            default: {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(descriptor);
                return data;
            }
        }
    }

    /**
     * Handles the reply like transactReply: it is recycled here on failure and owned by the caller
     * on success. Any Throwable, including a checked RemoteException, leaves through sneakyThrow,
     * so no throws clause is needed.
     */
    public Parcel transactChecked(Parcel data, int code) {
        try {
            Parcel reply = Parcel.obtain();
            try {
                binder.transact(code, data, reply, 0);
                reply.readException();
            } catch (RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
            return reply;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Both parcels are recycled on success and on failure, so only the outcome reaches the caller:
     * a normal return or the rethrown exception.
     */
    public void transactVoid(Parcel data, int code) {
        try {
            Parcel reply = Parcel.obtain();
            try {
                binder.transact(code, data, reply, 0);
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void transactOneway(Parcel data) throws RemoteException {
        try {
            // Always sends transaction code 2 with FLAG_ONEWAY and no reply parcel, so the call
            // does not wait for the remote side and gets no remote exception back.
            binder.transact(2, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    public Parcel transactReply(Parcel data, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }

    // Rethrows checked exceptions such as RemoteException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as it is.
        // The declared RuntimeException return type lets callers write throw sneakyThrow(...) to
        // end the path.
        throw (T) thrown;
    }
}
