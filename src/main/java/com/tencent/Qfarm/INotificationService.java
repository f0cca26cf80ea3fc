/*
 * Defines a four-method notification service and its Binder plumbing. A service extends Stub and
 * implements the methods, and onTransact unpacks each incoming Parcel by transaction code and
 * calls the matching method. Clients get an INotificationService from asInterface: inside the
 * service's process the Stub itself, otherwise a Proxy. The Proxy writes the interface token and
 * arguments, makes a blocking transact call and rethrows any exception recorded in the reply. Both
 * sides must agree on DESCRIPTOR, the transaction numbers and the order of the arguments.
 */
package com.tencent.Qfarm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of NotificationService_Remote, shaped as the AIDL compiler shapes one: Stub is
 * served by the service, asInterface hands callers in the same process the Stub itself and
 * callers in another process a Proxy that marshals each call through a Parcel.
 */
public interface INotificationService extends IInterface {

    public static abstract class Stub extends Binder implements INotificationService {
        private static final String DESCRIPTOR = "com.tencent.Qfarm.INotificationService";
        /**
         * Codes are fixed by position from FIRST_CALL_TRANSACTION; renumbering them breaks any
         * client built with the other numbering.
         */
        static final int TRANSACTION_startProcess = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_stopProcess = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_addNotification = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_cancelAllNotification = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it for
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static INotificationService asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            // Non-null only when the binder object lives in this process; a remote binder returns
            // null here and gets wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof INotificationService) {
                return (INotificationService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Answers a caller asking for the interface descriptor; no token check is needed for
            // this code.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_startProcess:
                // enforceInterface throws when the parcel's token differs from DESCRIPTOR, before
                // any argument is read.
                data.enforceInterface(DESCRIPTOR);
                this.startProcess();
                // Marks success in the reply, so the Proxy's readException returns normally.
                reply.writeNoException();
                return true;
            case TRANSACTION_stopProcess:
                data.enforceInterface(DESCRIPTOR);
                this.stopProcess();
                reply.writeNoException();
                return true;
            case TRANSACTION_addNotification: {
                data.enforceInterface(DESCRIPTOR);
                // Read order must match the Proxy's write order exactly: int, String, int, String.
                int time = data.readInt();
                String alertBody = data.readString();
                int badgeNumber = data.readInt();
                String alertAction = data.readString();
                this.addNotification(time, alertBody, badgeNumber, alertAction);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_cancelAllNotification:
                data.enforceInterface(DESCRIPTOR);
                this.cancelAllNotification();
                reply.writeNoException();
                return true;
            }
            // Codes not handled above, system ones included, fall back to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements INotificationService {
            /**
             * The remote binder; asBinder returns it rather than this Proxy, so callers can hand
             * it on or link to its death.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void startProcess() throws RemoteException {
                // Parcel.obtain takes a parcel from a pool; transact recycles it, so it must not
                // be used after the call.
                call(TRANSACTION_startProcess, Parcel.obtain());
            }

            @Override
            public void stopProcess() throws RemoteException {
                call(TRANSACTION_stopProcess, Parcel.obtain());
            }

            @Override
            public void addNotification(int time, String alertBody, int badgeNumber, String alertAction) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(time);
                data.writeString(alertBody);
                data.writeInt(badgeNumber);
                data.writeString(alertAction);
                // Arguments go after the token, in the order Stub.onTransact reads them.
                transact(TRANSACTION_addNotification, data);
            }

            @Override
            public void cancelAllNotification() throws RemoteException {
                call(TRANSACTION_cancelAllNotification, Parcel.obtain());
            }

            /** A call without arguments: the interface token alone. */
            private void call(int code, Parcel data) throws RemoteException {
                // The token is written first because the Stub's enforceInterface reads it before
                // anything else.
                data.writeInterfaceToken(DESCRIPTOR);
                transact(code, data);
            }

            private void transact(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make the call synchronous: it blocks until the service's onTransact
                    // has returned.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the service recorded in the reply, and returns when
                    // writeNoException was written.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool whether or not the call threw, so callers
                    // hand the data parcel over and must not reuse it.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    public void startProcess() throws RemoteException;

    public void stopProcess() throws RemoteException;

    public void addNotification(int time, String alertBody, int badgeNumber, String alertAction) throws RemoteException;

    public void cancelAllNotification() throws RemoteException;
}
