/*
 * Stand-in for the AIDL interface IDimServiceAppServiceCustom of the d-account ID manager app (com.ixvano.android.idmanager),
 * another app that is not rebuilt. Only the called members; no IPC: asInterface returns only a
 * binder of this process that implements the interface, otherwise null.
 */
package com.ixvano.android.idmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDimServiceAppServiceCustom extends IInterface {

    int registServiceWithReceiver(int arg0, String arg1, String arg2, String arg3, String arg4, String arg5, IDimServiceAppCallbacks cb) throws RemoteException;

    abstract class Stub extends Binder implements IDimServiceAppServiceCustom {
        private static final String DESCRIPTOR = "com.ixvano.android.idmanager.IDimServiceAppServiceCustom";


        public static IDimServiceAppServiceCustom asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDimServiceAppServiceCustom ? (IDimServiceAppServiceCustom) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
