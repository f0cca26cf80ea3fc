/*
 * Defines the binder contract through which a client drives the pre-download service. It also
 * defines the Stub that the service side extends and the Proxy a client gets back. A client passes
 * the IBinder it received when binding to Stub.asInterface. Each Proxy method writes the interface
 * token and its arguments into a Parcel, sends them under a numbered transaction code and rethrows
 * any exception the service recorded. On the service side, onTransact checks the token, reads the
 * arguments in the same order and dispatches to the matching abstract method. Codes and argument
 * order must match on both sides, because a Parcel carries no field names.
 */
package com.belmeno.tgpa.bgdownload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The pre-download service's binder, as a client binds it. Shaped as the AIDL compiler makes it
 * from:
 * <pre>
 * interface IBgPreDownloadServer {
 *     int getVersion();
 *     void startPreDownload(String config);
 *     void pausePreDownload();
 *     void getPreDownloadFilesInfo();
 *     void registerPreDownloadEventCallback(IPreDownloadCallback callback);
 *     void unregisterPreDownloadEventCallback();
 *     void deletePreDownloadFiles(in String[] files);
 * }
 * </pre>
 * The service answers through the registered callback.
 */
public interface IBgPreDownloadServer extends IInterface {

    int getVersion() throws RemoteException;

    void startPreDownload(String config) throws RemoteException;

    void pausePreDownload() throws RemoteException;

    void getPreDownloadFilesInfo() throws RemoteException;

    void registerPreDownloadEventCallback(IPreDownloadCallback callback) throws RemoteException;

    void unregisterPreDownloadEventCallback() throws RemoteException;

    void deletePreDownloadFiles(String[] files) throws RemoteException;

    /**
     * Service-side base: a subclass implements the seven methods, and the framework delivers each
     * incoming call through onTransact.
     */
    abstract class Stub extends Binder implements IBgPreDownloadServer {
        private static final String DESCRIPTOR = "com.belmeno.tgpa.bgdownload.IBgPreDownloadServer";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION in declaration order. The range
         * check in onTransact relies on getVersion being the lowest and deletePreDownloadFiles the
         * highest, so a new method must extend that range.
         */
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_startPreDownload = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_pausePreDownload = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPreDownloadFilesInfo = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_registerPreDownloadEventCallback = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_unregisterPreDownloadEventCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_deletePreDownloadFiles = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface can
            // hand it straight back to a caller in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the Stub itself when the binder lives in this
         * process, so calls become plain method calls. Otherwise it returns a Proxy that marshals
         * each call.
         */
        public static IBgPreDownloadServer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBgPreDownloadServer) {
                return (IBgPreDownloadServer) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's descriptor query; answering with DESCRIPTOR
            // tells the other side which interface this binder serves.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Unknown codes go to Binder's default handling. This is why the switch below can
            // treat any code it has not matched as deletePreDownloadFiles.
            if (code < TRANSACTION_getVersion || code > TRANSACTION_deletePreDownloadFiles) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws when the token written by Proxy.request does not match, so a parcel meant for
            // another interface is never read as these arguments.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getVersion:
                    // getVersion is the only call with a result. It writes the no-exception marker
                    // and then the int, the order Proxy.getVersion reads them, and returns early.
                    int version = getVersion();
                    reply.writeNoException();
                    reply.writeInt(version);
                    return true;
                case TRANSACTION_startPreDownload:
                    startPreDownload(data.readString());
                    break;
                case TRANSACTION_pausePreDownload:
                    pausePreDownload();
                    break;
                case TRANSACTION_getPreDownloadFilesInfo:
                    getPreDownloadFilesInfo();
                    break;
                case TRANSACTION_registerPreDownloadEventCallback:
                    // The callback arrives as a raw binder and is wrapped again: as a Proxy when
                    // the client is in another process, or as the client's own Stub when it is in
                    // this one. A null binder gives a null callback.
                    registerPreDownloadEventCallback(IPreDownloadCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterPreDownloadEventCallback:
                    unregisterPreDownloadEventCallback();
                    break;
                default:
                    deletePreDownloadFiles(data.createStringArray());
                    break;
            }
            // Void calls still write the no-exception marker, because every Proxy method calls
            // readException on the reply.
            reply.writeNoException();
            return true;
        }

        /**
         * Client side. Every call uses flags 0, so the caller blocks until the service method
         * returns.
         */
        private static class Proxy implements IBgPreDownloadServer {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends one call and recycles its data; the caller reads and recycles the reply. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    // readException rethrows an exception the service wrote into the reply. On any
                    // failure the reply is recycled here, because the caller never receives it.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    // The request is recycled here whether or not the call succeeds, so callers
                    // must not touch data after passing it in.
                    data.recycle();
                }
            }

            private Parcel request() {
                Parcel data = Parcel.obtain();
                // Every request starts with the interface token that Stub.onTransact enforces.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel reply = call(TRANSACTION_getVersion, request());
                // After the exception header the reply holds only the int, and recycling returns
                // the parcel to the pool.
                int version = reply.readInt();
                reply.recycle();
                return version;
            }

            @Override
            public void startPreDownload(String config) throws RemoteException {
                Parcel data = request();
                data.writeString(config);
                call(TRANSACTION_startPreDownload, data).recycle();
            }

            @Override
            public void pausePreDownload() throws RemoteException {
                call(TRANSACTION_pausePreDownload, request()).recycle();
            }

            @Override
            public void getPreDownloadFilesInfo() throws RemoteException {
                call(TRANSACTION_getPreDownloadFilesInfo, request()).recycle();
            }

            @Override
            public void registerPreDownloadEventCallback(IPreDownloadCallback callback) throws RemoteException {
                Parcel data = request();
                // A null callback is sent as a null binder, which the Stub turns back into a null
                // argument.
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                call(TRANSACTION_registerPreDownloadEventCallback, data).recycle();
            }

            @Override
            public void unregisterPreDownloadEventCallback() throws RemoteException {
                call(TRANSACTION_unregisterPreDownloadEventCallback, request()).recycle();
            }

            @Override
            public void deletePreDownloadFiles(String[] files) throws RemoteException {
                Parcel data = request();
                // A null array is allowed and reaches the service as null from createStringArray.
                data.writeStringArray(files);
                call(TRANSACTION_deletePreDownloadFiles, data).recycle();
            }
        }
    }
}
