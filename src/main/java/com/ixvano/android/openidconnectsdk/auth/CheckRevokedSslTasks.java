/*
 * Runs a revoked-certificate check for one URL off the main thread and reports the boolean outcome
 * to an optional callback. The constructor starts the work at once. It uses AsyncTaskExecutor on
 * Android R and later and the platform AsyncTask below that. Both task classes share
 * commonDoInBackground for the check and commonOnPostExecute for delivery.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.ixvano.android.openidconnectsdk.auth.internal.AsyncTaskExecutor;

public class CheckRevokedSslTasks {
    private Context mContext;
    private String mUrl;
    private CheckRevokedSslCallback mCheckRevokedSslCallback;

    public interface CheckRevokedSslCallback {
        void onCompleteCheckRevokedSsl(boolean ret);
    }

    public CheckRevokedSslTasks(Context context, String url, CheckRevokedSslCallback checkRevokedSslCallback) {
        mContext = context;
        mUrl = url;
        mCheckRevokedSslCallback = checkRevokedSslCallback;

        // Creating the object is enough to start the check, so each instance runs it once. The
        // fields are assigned before this point because the background step reads them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            new CheckRevokedSslTaskExecutor().execute();
        } else {
            new CheckRevokedSslTask().execute();
        }
    }

    private boolean commonDoInBackground() {
        return Utils.checkRevokedSsl(mContext, mUrl);
    }

    private void commonOnPostExecute(Boolean ret) {
        // A null callback is allowed, and the result is then dropped.
        if (mCheckRevokedSslCallback != null) {
            mCheckRevokedSslCallback.onCompleteCheckRevokedSsl(ret);
        }
    }

    private class CheckRevokedSslTaskExecutor extends AsyncTaskExecutor<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return commonDoInBackground();
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            commonOnPostExecute(ret);
        }
    }

    private class CheckRevokedSslTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return commonDoInBackground();
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            commonOnPostExecute(ret);
        }
    }
}
