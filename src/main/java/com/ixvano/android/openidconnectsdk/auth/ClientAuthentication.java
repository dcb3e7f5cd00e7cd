/*
 * Defines how a client authentication method supplies request parameters and headers for a given
 * client ID. It also defines the exception raised for an unsupported method, which keeps the
 * method's name for callers.
 */
package com.ixvano.android.openidconnectsdk.auth;

import java.util.Map;

public interface ClientAuthentication {
    Map<String, String> getRequestParameters(String clientId);

    Map<String, String> getRequestHeaders(String clientId);

    class UnsupportedAuthenticationMethod extends Exception {
        private String mAuthMethod;

        public UnsupportedAuthenticationMethod(String authMethod) {
            super("Unsupported client authentication method: " + authMethod);
            mAuthMethod = authMethod;
        }

        public String getUnsupportedAuthenticationMethod() {
            return mAuthMethod;
        }
    }
}
