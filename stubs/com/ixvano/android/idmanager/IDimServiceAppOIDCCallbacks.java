/*
 * Stand-in for the AIDL interface IDimServiceAppOIDCCallbacks of the d-account ID manager app (com.ixvano.android.idmanager),
 * another app that is not rebuilt. Only the called members; no IPC.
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

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
