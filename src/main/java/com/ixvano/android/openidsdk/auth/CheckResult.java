package com.ixvano.android.openidsdk.auth;

/**
 * env check result container
 */
public final class CheckResult {
    /**
     * ID manager is not installed.
     */
    public static final int DETAIL_CODE_ID_MANAGER_NOT_INSTALLED = 0x2329; // 9001

    /**
     * ID manager is too old.
     */
    public static final int DETAIL_CODE_TOO_OLD_ID_MANAGER = 0x2333; // 9011

    /**
     * Application is too old.
     */
    public static final int DETAIL_CODE_TOO_OLD_APP = 0x2334; // 9012

    /**
     * Unsupported Protocol Version.
     */
    public static final int DETAIL_CODE_UNSUPPORTED_PROTOCOL_VERSION = 0x2335; // 9013

    /**
     * failed to connect with ID manager or could not respond.
     */
    public static final int DETAIL_CODE_CONNECTION_FAIL_ID_MANAGER = 0x2347; // 9031

    /**
     * ID manager must respond, but response was invalid.
     */
    public static final int DETAIL_CODE_ID_MANAGER_ILLEGAL_RESPONSE = 0x2348; // 9032

    /**
     * parameters were illegal.
     */
    public static final int DETAIL_CODE_ILLEGAL_PARAM = 0x233D; // 9021

    /**
     * failed to connect with network.
     */
    public static final int DETAIL_CODE_CONNECTION_FAIL_NETWORK = 0x2351; // 9041

    /**
     * Registration request has been found to be improper. (IntentFilter did not match.)
     */
    public static final int DETAIL_CODE_REQUEST_REJECTED = 0x235B; // 9051

    /**
     * Registration request was on hold, as no available ID was found.
     */
    public static final int DETAIL_CODE_REQUEST_NO_AVAILABLE_ID = 0x235C; // 9052

    /**
     * Registration is prohibited, as the request was received from invalid App.
     */
    public static final int DETAIL_CODE_REQUEST_NOT_AVAILABLE = 0x235D; // 9053

    /**
     * Registration is prohibited, as the request was received in incompatible environment.
     */
    public static final int DETAIL_CODE_REQUEST_INCOMPATIBLE_ENVIRONMENT = 0x235E; // 9054

    /**
     * Registration is prohibited by internal error.
     */
    public static final int DETAIL_CODE_REQUEST_INTERNAL_ERROR = 0x235F; // 9055

    /**
     * Registration request has been rejected.
     */
    public static final int DETAIL_CODE_REGISTER_REQUEST_REJECTED = 0x2365; // 9061

    /**
     * The redirect URI to be registered was not applicable for the whitelist.
     */
    public static final int DETAIL_CODE_REGISTER_NOT_MATCH_WHITELIST = 0x2366; // 9062

    /**
     * The redirect URI to be registered was applicable for the blacklist.
     */
    public static final int DETAIL_CODE_REGISTER_MATCH_BLACKLIST = 0x2367; // 9063

    /**
     * Server internal error occurred. (Server replied 5xx)
     */
    public static final int DETAIL_CODE_REGISTER_SERVER_ERROR = 0x2368; // 9064

    /**
     * Network error occurred.
     */
    public static final int DETAIL_CODE_REGISTER_NETWORK_ERROR = 0x2369; // 9065

    /**
     * Registration is prohibited by internal error.
     */
    public static final int DETAIL_CODE_REGISTER_INTERNAL_ERROR = 0x236A; // 9066

    /**
     * Request has been rejected. (IntentFilter did not match.)
     */
    public static final int DETAIL_CODE_TOKEN_REQUEST_REJECTED = 0x236F; // 9071

    /**
     * The token acquisition is prohibited because the redirect URI of the token acquisition request is
     * not registered.
     */
    public static final int DETAIL_CODE_TOKEN_NOT_REGISTERED_SERVICE = 0x2370; // 9072

    /**
     * The token acquisition is prohibited because the ID specified for the token acquisition request is
     * invalid.
     */
    public static final int DETAIL_CODE_TOKEN_INVALID_ID = 0x2371; // 9073

    /**
     * The token acquisition is prohibited because logged-in IDs are not found.
     */
    public static final int DETAIL_CODE_TOKEN_NO_AVAILABLE_ID = 0x2372; // 9074

    /**
     * A timeout occurred on the authorization process screen.
     */
    public static final int DETAIL_CODE_TOKEN_USER_TIMEOUT = 0x2373; // 9075

    /**
     * The user canceled authorization on the authorization process screen.
     */
    public static final int DETAIL_CODE_TOKEN_USER_CANCEL = 0x2374; // 9076

    /**
     * Obtaining authorization is prohibited due to invalid status of user.
     */
    public static final int DETAIL_CODE_TOKEN_USER_INVALID_STATE = 0x2375; // 9077

    /**
     * Server internal error occurred. (Server replied 5xx)
     */
    public static final int DETAIL_CODE_TOKEN_SERVER_ERROR = 0x2376; // 9078

    /**
     * Network error occurred.
     */
    public static final int DETAIL_CODE_TOKEN_NETWORK_ERROR = 0x2377; // 9079

    /**
     * Internal error (Failure to authenticate SSL/TLS and other)
     */
    public static final int DETAIL_CODE_TOKEN_INTERNAL_ERROR = 0x236E; // 9070

    /**
     * Unexpected error occurred.
     */
    public static final int DETAIL_CODE_UNEXPECTED_ERROR = 0x2379; // 9081

    /**
     * User has canceled in web screen.
     */
    public static final int DETAIL_CODE_TOKEN_USER_CANCEL_ERROR = 0x2383; // 9091

    /***
     * Result
     */
    public enum Result {
        /**
         * SUCCESS
         */
        SUCCESS("00"), /**
         * FAILURE
         */
        FAILURE("01");

        /**
         * Wire code returned by toString(): "00" for SUCCESS, "01" for FAILURE.
         */
        private final String text;

        Result(final String text) {
            this.text = text;
        }

        /**
         * Yields the two-digit code, not the constant name, so string concatenation and logging
         * show "00" or "01" rather than SUCCESS or FAILURE.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * These fields are set only in the constructor and have no setters, so a CheckResult does not
     * change after it is built.
     */
    private Result result;
    private int detailCode;
    private Exception exception;
    private String userAgent;

    /**
     * Package-private, so only classes in this package create results. The detail code is one of
     * the DETAIL_CODE constants when result is FAILURE; exception and userAgent may be null.
     */
    CheckResult(Result result, int detailCode, Exception exception, String userAgent) {
        this.result = result;
        this.detailCode = detailCode;
        this.exception = exception;
        this.userAgent = userAgent;
    }

    /**
     * Get Authentication whole result.
     *
     * @return {@link CheckResult.Result#SUCCESS} or {@link CheckResult.Result#FAILURE}
     */
    public Result getResult() {
        return result;
    }

    /**
     * Get Authentication Detail Code.
     *
     * @return if {@link CheckResult.Result#FAILURE}, return to constant of {@link CheckResult}."DETAIL_CODE"s.
     */
    public int getDetailCode() {
        // Returned as given to the constructor; on SUCCESS it carries whatever value the creator
        // passed, so check getResult() first.
        return detailCode;
    }

    /**
     * Get Authentication Exception.
     *
     * @return if Exception occurred, return to Exception. else return null.
     */
    public Exception getException() {
        // Null when the failure was not caused by a caught exception.
        return exception;
    }

    /**
     * Get Authentication user agent.
     *
     * @return User-Agent
     */
    public String getUserAgent() {
        // The User-Agent the check ran with, as passed in; may be null.
        return userAgent;
    }

}
