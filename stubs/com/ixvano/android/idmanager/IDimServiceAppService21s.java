/*
 * Stand-in for the AIDL interface IDimServiceAppService21s of the d-account ID manager app (com.ixvano.android.idmanager),
 * another app that is not rebuilt. Only the called members; no IPC: asInterface returns only a
 * binder of this process that implements the interface, otherwise null.
 */
package com.ixvano.android.idmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDimServiceAppService21s extends IInterface {

    int identityVerificationRequest(int arg0, String arg1, String arg2, int arg3, String arg4, IDimServiceAppCallbacks21s cb) throws RemoteException;

    abstract class Stub extends Binder implements IDimServiceAppService21s {
        private static final String DESCRIPTOR = "com.ixvano.android.idmanager.IDimServiceAppService21s";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDimServiceAppService21s asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDimServiceAppService21s ? (IDimServiceAppService21s) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
