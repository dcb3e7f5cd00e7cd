/*
 * Stand-in for the AIDL interface IDimServiceAppOIDCCallbacks of the d-account ID manager app (com.ixvano.android.idmanager),
 * another app that is not rebuilt. Only the called members; no IPC: asInterface returns only a
 * binder of this process that implements the interface, otherwise null.
 */
package com.ixvano.android.idmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDimServiceAppOIDCCallbacks extends IInterface {

    void onCompleteGetAuthTokenOIDC(int arg0, String arg1, String arg2) throws RemoteException;

    void onCompleteCheckDAccountIDOIDC(int arg0, int arg1, String arg2) throws RemoteException;

    void onCompleteCheckOpenIDOIDC(int arg0, int arg1, String arg2) throws RemoteException;

    void onCompleteGetOneTimeTokenOIDC(int arg0, String arg1, String arg2) throws RemoteException;

    void onCompleteSetHasIdInductionOIDC(int arg0, String arg1) throws RemoteException;

    void onCompleteUpdateExecutionIdInductionOIDC(int arg0, int arg1, String arg2) throws RemoteException;

    abstract class Stub extends Binder implements IDimServiceAppOIDCCallbacks {
        private static final String DESCRIPTOR = "com.ixvano.android.idmanager.IDimServiceAppOIDCCallbacks";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDimServiceAppOIDCCallbacks asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDimServiceAppOIDCCallbacks ? (IDimServiceAppOIDCCallbacks) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
