package com.ixvano.android.openidconnectsdk.auth.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the platform AsyncTask (deprecated from API 30): doInBackground runs on a worker,
 * onPostExecute with its result on the main thread. Tasks of this class run one at a time, in order.
 *
 * @param <P> parameter type
 * @param <G> progress type (unused)
 * @param <R> result type
 */
public abstract class AsyncTaskExecutor<P, G, R> {

    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    protected abstract R doInBackground(P... params);

    protected void onPostExecute(R result) {
    }

    Executor executor() {
        return SERIAL;
    }

    @SafeVarargs
    public final void execute(P... params) {
        executor().execute(() -> {
            R result = doInBackground(params);
            mMainHandler.post(() -> onPostExecute(result));
        });
    }
}
