/*
 * Stand-in for the AIDL interface IDimServiceAppCallbacks of the d-account ID manager app (com.ixvano.android.idmanager),
 * another app that is not rebuilt. Only the called members; no IPC.
 */
package com.ixvano.android.idmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDimServiceAppCallbacks extends IInterface {

    void onCompleteGetIdStatus(int arg0, int arg1, String arg2, boolean arg3, boolean arg4, boolean arg5) throws RemoteException;

    void onCompleteGetAuthToken(int arg0, int arg1, String arg2, String arg3, String arg4) throws RemoteException;

    void onCompleteGetOneTimePassword(int arg0, int arg1, String arg2, String arg3, String arg4) throws RemoteException;

    void onCompleteRegistService(int arg0, int arg1) throws RemoteException;

    void onCompleteCheckService(int arg0, int arg1, String arg2, String arg3) throws RemoteException;

    abstract class Stub extends Binder implements IDimServiceAppCallbacks {
        private static final String DESCRIPTOR = "com.ixvano.android.idmanager.IDimServiceAppCallbacks";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
