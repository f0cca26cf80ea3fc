/*
 * Defines the one-method binder callback the pre-download service uses to push events to its
 * client, with the Stub the client extends and the Proxy the service calls. Calls are one-way: the
 * Proxy sends the event name and its JSON without a reply parcel and does not wait. The Stub never
 * writes a reply.
 */
package com.belmeno.tgpa.bgdownload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The client's callback of the pre-download service: each event by its method name ("onStart",
 * "onFileInfo", "onPause", "onComplete", "onFail", "onUnbind") and its JSON. Shaped as the AIDL
 * compiler makes it from {@code oneway interface IPreDownloadCallback { void onEvent(String
 * method, String info); }}.
 */
public interface IPreDownloadCallback extends IInterface {

    void onEvent(String method, String info) throws RemoteException;

    abstract class Stub extends Binder implements IPreDownloadCallback {
        private static final String DESCRIPTOR = "com.belmeno.tgpa.bgdownload.IPreDownloadCallback";
        static final int TRANSACTION_onEvent = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPreDownloadCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPreDownloadCallback) {
                return (IPreDownloadCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // The two strings are read in the order the Proxy wrote them. A one-way call has no
            // reply, so the method returns without touching reply.
            if (code == TRANSACTION_onEvent) {
                data.enforceInterface(DESCRIPTOR);
                onEvent(data.readString(), data.readString());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPreDownloadCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onEvent(String method, String info) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(method);
                    data.writeString(info);
                    // FLAG_ONEWAY with a null reply makes transact return without waiting for the
                    // client's onEvent. A slow client therefore cannot stall the sender, and
                    // exceptions thrown in onEvent do not come back.
                    remote.transact(TRANSACTION_onEvent, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled even when transact throws, since nothing else holds the parcel.
                    data.recycle();
                }
            }
        }
    }
}
