/*
 * Stand-in for the AIDL interface IDimServiceAppService21s of the d-account ID manager app (com.ixvano.android.idmanager),
 * another app that is not rebuilt. Only the called members; no IPC.
 */
package com.ixvano.android.idmanager;

import android.os.IInterface;
import android.os.RemoteException;

public interface IDimServiceAppService21s extends IInterface {

    int identityVerificationRequest(int arg0, String arg1, String arg2, int arg3, String arg4, IDimServiceAppCallbacks21s cb) throws RemoteException;
}
