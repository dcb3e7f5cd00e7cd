/*
 * Authenticates a client with HTTP Basic credentials built from the client ID and a secret fixed
 * at construction. It adds nothing to the request parameters.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.util.Base64;

import com.ixvano.android.openidconnectsdk.auth.internal.UriUtil;

import java.util.Collections;
import java.util.Map;

public class ClientSecretBasic implements ClientAuthentication {
    public static final String NAME = "client_secret_basic";
    private String mClientSecret;

    /**
     * ClientSecretBasic constructor.
     *
     * @param clientSecret client secret
     */
    public ClientSecretBasic(String clientSecret) {
        mClientSecret = Preconditions.checkNotNull(clientSecret, "mClientSecret cannot be null");
    }

    @Override
    public final Map<String, String> getRequestParameters(String clientId) {
        return null;
    }

    @Override
    public final Map<String, String> getRequestHeaders(String clientId) {
        // Each part is form-URL-encoded, then the two are joined with a colon and Base64-encoded
        // on one line with NO_WRAP. For example, the joined string app:s3 gives the header Basic
        // YXBwOnMz.
        String idAndSecret = UriUtil.formUrlEncodeValue(clientId)
                + ":" + UriUtil.formUrlEncodeValue(mClientSecret);
        String authorizationHeader = "Basic "
                + Base64.encodeToString(idAndSecret.getBytes(), Base64.NO_WRAP);

        return Collections.singletonMap("Authorization", authorizationHeader);
    }
}
