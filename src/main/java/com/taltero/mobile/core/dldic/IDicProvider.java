/*
 * Defines a Binder interface with a single call, getDictionary, which sends a Bundle to a provider
 * service and copies the filled Bundle back to the caller. Stub is the service side: asInterface
 * hands clients either the local object or a Proxy, and onTransact unpacks the request, calls the
 * implementation and writes the Bundle into the reply. Proxy is the client side: it writes the
 * interface token and the Bundle, transacts, and then reads the reply into the caller's own
 * Bundle, which gives the argument in-out behaviour. Both sides use a 1/0 int flag before the
 * Bundle to mark whether one is present.
 */
package com.taltero.mobile.core.dldic;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IDicProvider extends IInterface {

    static abstract class Stub extends Binder implements IDicProvider {

        /**
         * When the binder belongs to the same process, queryLocalInterface returns the
         * implementation itself and no marshalling occurs; otherwise calls go through a Proxy. A
         * null binder gives null.
         */
        public static IDicProvider asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iface = obj.queryLocalInterface("com.taltero.mobile.core.dldic.IDicProvider");
                if (iface != null && (iface instanceof IDicProvider)) {
                    return (IDicProvider) iface;
                } else {
                    return new Proxy(obj);
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result = true;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query with the same string the Proxy
                    // writes as its interface token.
                    reply.writeString("com.taltero.mobile.core.dldic.IDicProvider");
                    break;
                case TRANSACTION_getDictionary:
                    // enforceInterface checks the token written by writeInterfaceToken in the
                    // Proxy and throws if it does not match.
                    data.enforceInterface("com.taltero.mobile.core.dldic.IDicProvider");
                    Bundle _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // The implementation fills _arg0 in place; that same Bundle is then written
                    // back so the caller can see its contents.
                    this.getDictionary(_arg0);
                    reply.writeNoException();
                    if (_arg0 != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks this Bundle as a result being
                        // returned rather than an argument being sent.
                        _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                default:
                    result = super.onTransact(code, data, reply, flags);
                    break;
            }
            return result;
        }

        private static class Proxy implements IDicProvider {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            /**
             * If data is null, the stub sees a 0 flag and replies with 0, so readFromParcel is
             * never reached with a null Bundle.
             */
            public void getDictionary(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.taltero.mobile.core.dldic.IDicProvider");
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(Stub.TRANSACTION_getDictionary, _data, _reply, 0);
                    // readException rethrows any exception that the remote implementation reported
                    // through the reply.
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        data.readFromParcel(_reply);
                    }
                }
                finally {
                    // Both parcels are recycled on every path, including a RemoteException from
                    // transact.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The first code available for user-defined calls; codes below it are reserved by the
         * framework.
         */
        static final int TRANSACTION_getDictionary = IBinder.FIRST_CALL_TRANSACTION;
    }

    public void getDictionary(Bundle data) throws RemoteException;
}
