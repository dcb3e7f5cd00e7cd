/*
 * Implements a ClientAuthentication that sends no client credentials: it adds no request headers
 * and supplies only the client identifier as a parameter.
 */
package com.ixvano.android.openidconnectsdk.auth;

import java.util.Collections;
import java.util.Map;

public class NoClientAuthentication implements ClientAuthentication {

    /**
     * The singleton client authentication instance.
     */
    public static final NoClientAuthentication INSTANCE = new NoClientAuthentication();
    /**
     * The authentication method name.
     */
    public static final String NAME = "none";
    
    /**
     * Prevents public instantiation.
     */
    private NoClientAuthentication() {}

    @Override
    public Map<String, String> getRequestHeaders(String clientID) {
        return null;
    }

    @Override
    public Map<String, String> getRequestParameters(String clientID) {
        // The returned map is immutable with exactly one entry; for example, clientID "abc" gives
        // {client_id=abc}.
        return Collections.singletonMap("client_id", clientID);
    }
}
