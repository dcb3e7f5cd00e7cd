package com.ixvano.android.openidconnectsdk.auth.internal;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * As {@link AsyncTaskExecutor}, but tasks of this class run in parallel, each on its own worker.
 */
public abstract class AsyncTaskExecutorParallel<P, G, R> extends AsyncTaskExecutor<P, G, R> {

    private static final ExecutorService PARALLEL = Executors.newCachedThreadPool();

    @Override
    Executor executor() {
        return PARALLEL;
    }
}
