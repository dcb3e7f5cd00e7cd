/*
 * Stand-in for the AIDL interface IDimServiceAppOIDCService of the d-account ID manager app (com.ixvano.android.idmanager),
 * another app that is not rebuilt. Only the called members; no IPC: asInterface returns only a
 * binder of this process that implements the interface, otherwise null.
 */
package com.ixvano.android.idmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDimServiceAppOIDCService extends IInterface {

    int checkDAccountIDOIDC(String arg0, String arg1, String arg2, IDimServiceAppOIDCCallbacks cb) throws RemoteException;

    int checkOpenIDOIDC(String arg0, String arg1, String arg2, IDimServiceAppOIDCCallbacks cb) throws RemoteException;

    int getAuthTokenOIDC(String arg0, String arg1, IDimServiceAppOIDCCallbacks cb) throws RemoteException;

    int getOneTimeTokenOIDC(String arg0, String arg1, IDimServiceAppOIDCCallbacks cb) throws RemoteException;

    int setHasIdInductionOIDC(int arg0, String arg1, IDimServiceAppOIDCCallbacks cb) throws RemoteException;

    int updateExecutionIdInductionOIDC(String arg0, IDimServiceAppOIDCCallbacks cb) throws RemoteException;

    abstract class Stub extends Binder implements IDimServiceAppOIDCService {
        private static final String DESCRIPTOR = "com.ixvano.android.idmanager.IDimServiceAppOIDCService";


        public static IDimServiceAppOIDCService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDimServiceAppOIDCService ? (IDimServiceAppOIDCService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
