/*
 * Defines fixed, shared error instances in three groups (authorization, token and userinfo), each
 * with its own negative code range and its own lookup from an OAuth error string. Lookups never
 * return null: an unknown or missing string maps to the group's OTHER.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * An error of the authorization, token or userinfo request, carrying the SDK's result code
 * (AuthorizationManager AUTH_ERR_*, TOKEN_ERR_*, USERINFO_ERR_*).
 */
public final class AuthorizationException extends Exception {

    /** The SDK result code of this error. */
    public final int code;

    /** The OAuth error string, if any. */
    public final String error;

    /**
     * Package-private, so outside code reaches errors only through the group constants; the
     * message is the error string, which may be null.
     */
    AuthorizationException(int code, String error) {
        super(error);
        this.code = code;
        this.error = error;
    }

    /**
     * Creates the instance and indexes it by error string. A null string is not indexed, so such
     * an instance is reachable only through its constant.
     */
    private static AuthorizationException register(Map<String, AuthorizationException> map,
                                                   int code, String error) {
        AuthorizationException ex = new AuthorizationException(code, error);
        if (error != null) {
            map.put(error, ex);
        }
        return ex;
    }

    /** The error that an authorization redirect URI with an "error" parameter carries. */
    public static AuthorizationException fromOAuthRedirect(Uri redirectUri) {
        // A redirect without an error parameter gives a null query value; HashMap.get(null) finds
        // nothing, so the result is OTHER.
        return AuthorizationRequestErrors.byString(redirectUri.getQueryParameter("error"));
    }

    /**
     * Codes run from -1000 to -1014 but not in declaration order: INVALID_SCHEME at -1014 sits
     * between CHECK_ERROR at -1010 and CANCEL at -1011.
     */
    public static final class AuthorizationRequestErrors {
        /**
         * Must stay above the constants, because static fields are initialized in textual order;
         * declared later, it would still be null when register is called and throw
         * NullPointerException.
         */
        private static final Map<String, AuthorizationException> BY_STRING = new HashMap<>();

        public static final AuthorizationException INVALID_REQUEST = register(BY_STRING, -1000, "invalid_request");
        public static final AuthorizationException ACCESS_DENIED = register(BY_STRING, -1001, "access_denied");
        public static final AuthorizationException INVALID_AUTH = register(BY_STRING, -1002, "invalid_auth");
        public static final AuthorizationException TIMESTAMP_REFUSED = register(BY_STRING, -1003, "timestamp_refused");
        public static final AuthorizationException UNSUPPORTED_RESPONSE_TYPE = register(BY_STRING, -1004, "unsupported_response_type");
        public static final AuthorizationException INVALID_SCOPE = register(BY_STRING, -1005, "invalid_scope");
        public static final AuthorizationException SERVER_ERROR = register(BY_STRING, -1006, "server_error");
        public static final AuthorizationException REQUEST_NOT_SUPPORTED = register(BY_STRING, -1007, "request_not_supported");
        public static final AuthorizationException REQUEST_URI_NOT_SUPPORTED = register(BY_STRING, -1008, "request_uri_not_supported");
        public static final AuthorizationException REGISTRATION_NOT_SUPPORTED = register(BY_STRING, -1009, "registration_not_supported");
        public static final AuthorizationException CHECK_ERROR = new AuthorizationException(-1010, null);
        /** Given by AuthWebViewActivity when the login page leaves https. */
        public static final AuthorizationException INVALID_SCHEME = register(BY_STRING, -1014, "invalid_scheme");
        public static final AuthorizationException CANCEL = new AuthorizationException(-1011, null);
        public static final AuthorizationException OTHER = new AuthorizationException(-1012, null);

        private AuthorizationRequestErrors() {
        }

        /**
         * Each result is a shared instance, so its stack trace is from class initialization, not
         * from where the error occurred.
         */
        public static AuthorizationException byString(String error) {
            AuthorizationException ex = BY_STRING.get(error);
            return ex != null ? ex : OTHER;
        }
    }

    /**
     * A separate map is needed because "invalid_request" and "invalid_scope" also occur among the
     * authorization errors, with other codes.
     */
    public static final class TokenRequestErrors {
        private static final Map<String, AuthorizationException> BY_STRING = new HashMap<>();

        public static final AuthorizationException INVALID_REQUEST = register(BY_STRING, -2000, "invalid_request");
        public static final AuthorizationException INVALID_CLIENT = register(BY_STRING, -2001, "invalid_client");
        public static final AuthorizationException INVALID_GRANT = register(BY_STRING, -2002, "invalid_grant");
        public static final AuthorizationException UNSUPPORTED_GRANT_TYPE = register(BY_STRING, -2003, "unsupported_grant_type");
        public static final AuthorizationException INVALID_SCOPE = register(BY_STRING, -2004, "invalid_scope");
        public static final AuthorizationException CHECK_ERROR = new AuthorizationException(-2006, null);
        public static final AuthorizationException OTHER = new AuthorizationException(-2009, null);

        private TokenRequestErrors() {
        }

        /**
         * Any string outside the five registered ones, or null, gives OTHER at -2009.
         */
        public static AuthorizationException byString(String error) {
            AuthorizationException ex = BY_STRING.get(error);
            return ex != null ? ex : OTHER;
        }
    }

    /**
     * Codes -3000 to -3003 come from strings; OTHER at -3009 is the only one without a string.
     */
    public static final class UserInfoRequestErrors {
        private static final Map<String, AuthorizationException> BY_STRING = new HashMap<>();

        public static final AuthorizationException INVALID_REQUEST = register(BY_STRING, -3000, "invalid_request");
        public static final AuthorizationException INVALID_TOKEN = register(BY_STRING, -3001, "invalid_token");
        public static final AuthorizationException INVALID_CLIENT = register(BY_STRING, -3002, "invalid_client");
        public static final AuthorizationException INSUFFICIENT_SCOPE = register(BY_STRING, -3003, "insufficient_scope");
        public static final AuthorizationException OTHER = new AuthorizationException(-3009, null);

        private UserInfoRequestErrors() {
        }

        /**
         * Unknown or null strings give OTHER, so callers need no null check.
         */
        public static AuthorizationException byString(String error) {
            AuthorizationException ex = BY_STRING.get(error);
            return ex != null ? ex : OTHER;
        }
    }
}
