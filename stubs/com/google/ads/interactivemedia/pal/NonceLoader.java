/*
 * Stand-in for PAL's nonce loader (the PAL SDK is not served; ad services are not rebuilt). With no
 * nonce service to ask, every load fails with PAL's unknown error, 100, and the caller goes on
 * without a nonce.
 */
package com.google.ads.interactivemedia.pal;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class NonceLoader {
    public NonceLoader(Context context, ConsentSettings consentSettings) {
    }

    public Task<NonceManager> loadNonceManager(NonceRequest request) {
        return Tasks.forException(new NonceLoaderException("PAL is not available (stand-in): 100"));
    }
}
