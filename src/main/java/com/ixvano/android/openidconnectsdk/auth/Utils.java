/*
 * Collects static helpers for the OpenID Connect activities: mapping internal result codes to
 * per-activity codes, checking certificate revocation through OcspUtil, reading HTTP response
 * bodies and WWW-Authenticate errors, probing the installed Chrome and WebView packages, and
 * decrypting and verifying JWTs with the client secret. The package probes read a package's
 * versionName, keep the major number before the first period and compare it with a threshold of
 * 72. isSupportSameSite builds its checks by chaining getPackageInfo, getPackageVersion and
 * isEnabledPackageApplication. The one mutable static is the back-disabling callback, which
 * registerBackDisableCallback creates lazily and unregisterBackDisableCallback hands back to the
 * same activity's dispatcher.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.PlainObject;
import com.nimbusds.jose.crypto.AESDecrypter;
import com.nimbusds.jose.crypto.MACVerifier;
import com.ixvano.android.ocsplib.OcspUtil;
import com.ixvano.android.ocsplib.exception.OcspParameterException;
import com.ixvano.android.ocsplib.exception.OcspRequestException;
import com.ixvano.android.ocsplib.exception.OcspResponseException;
import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util class
 */
class Utils {
    /**
     * Separator used to cut a versionName down to its major number, e.g. "72.0.3626.105" is cut at
     * the first "." to give "72".
     */
    private static final  String PERIOD_VERSION_NAME = ".";
    /**
     * parseJWT refuses any JWS whose header algorithm name differs from this value, including one
     * nested inside a JWE.
     */
    private static final  String JWS_ALG_ALGORITHM = "HS256";
    /**
     * The JWE key-management algorithm parseJWT requires; it fits the 32-byte SHA-256 key that
     * parseJWT derives from the client secret.
     */
    private static final  String JWE_ALG_ALGORITHM = "A256KW";
    /**
     * The JWE content-encryption method parseJWT requires; the header's encryption method and
     * algorithm must both match.
     */
    private static final  String JWE_ENC_ALGORITHM = "A256CBC-HS512";

    /**
     * Minimum major versions, compared with getPackageVersion results or parsed versionName
     * numbers; a package that is absent reports -1 and so always counts as too old.
     */
    private static final int CHROME_SUPPORT_SAME_SITE_VERSION = 72;
    private static final int WEB_VIEW_SUPPORT_SAME_SITE_VERSION = 72;
    /**
     * Package names passed to the PackageManager lookups in isSupportSameSite and
     * isUseChromeCustomTabs.
     */
    private static final String COM_ANDROID_CHROME_PACKAGE_NAME = "com.android.chrome";
    private static final String WEB_VIEW_PACKAGE_NAME = "com.google.android.webview";
    private static final int USE_CHROME_CUSTOM_TABS_VERSION = 72;


    /**
     * Tag passed to the Logger enter, exit and error calls.
     */
    private static final String TAG = "Utils";

    /** Buffer size to using for getting input stream */
    private static final int INITIAL_READ_BUFFER_SIZE = 1024;

    /** Listener which disables back button */
    private static OnBackInvokedCallback sOnBackDisableCallback;

    /** Constructor in Disabled */
    private Utils() {
        // Throwing here means even reflective construction fails, so the class is only ever used
        // through its static members.
        throw new IllegalStateException("This type is not intended to be instantiated");
    }

    /**
     * Converts a result code according to the calling Activity.
     *
     * @param activity Activity
     * @param previousResultCode previous ResultCode
     * @return result code
     */
    public static int changeResultcodeActivity(Activity activity, int previousResultCode) {

        // Stays -999 for any input code that no case below handles, through the default branch.
        int resultCode = -999;

        // Each mapped case follows one pattern: token activities (auth token, one-time token) get
        // a code in the -8000 range, check activities (DAccount ID, OpenID) get one in the -9000
        // range, and any other activity gets -1. For example, -6004 becomes -8004 from
        // OIDCGetAuthTokenActivity and -9004 from OIDCCheckOpenIDActivity.
        switch (previousResultCode) {
            case -6004:
                if (activity instanceof OIDCGetAuthTokenActivity ||
                        activity instanceof OIDCGetOneTimeTokenActivity) {
                    resultCode = -8004;
                } else if (activity instanceof OIDCCheckDAccountIDActivity ||
                        activity instanceof OIDCCheckOpenIDActivity) {
                    resultCode = -9004;
                } else {
                    Logger.debug("Unexpected Activity");
                    resultCode = -1;
                }
                break;

            case -6000:
                if (activity instanceof OIDCGetAuthTokenActivity ||
                        activity instanceof OIDCGetOneTimeTokenActivity) {
                    resultCode = -8000;
                } else if (activity instanceof OIDCCheckDAccountIDActivity ||
                        activity instanceof OIDCCheckOpenIDActivity) {
                    resultCode = -9000;
                } else {
                    Logger.debug("Unexpected Activity");
                    resultCode = -1;
                }
                break;

            case -4003:
                if (activity instanceof OIDCGetAuthTokenActivity ||
                        activity instanceof OIDCGetOneTimeTokenActivity) {
                    resultCode = -8003;
                } else if (activity instanceof OIDCCheckDAccountIDActivity ||
                        activity instanceof OIDCCheckOpenIDActivity) {
                    resultCode = -9003;
                } else {
                    Logger.debug("Unexpected Activity");
                    resultCode = -1;
                }
                break;

            // The last digit here does not follow the input: -12 becomes -8008 or -9008.
            case -12:
                if (activity instanceof OIDCGetAuthTokenActivity ||
                        activity instanceof OIDCGetOneTimeTokenActivity) {
                    resultCode = -8008;
                } else if (activity instanceof OIDCCheckDAccountIDActivity ||
                        activity instanceof OIDCCheckOpenIDActivity) {
                    resultCode = -9008;
                } else {
                    Logger.debug("Unexpected Activity");
                    resultCode = -1;
                }
                break;

            // Likewise -7 becomes -8002 or -9002.
            case -7:
                if (activity instanceof OIDCGetAuthTokenActivity ||
                        activity instanceof OIDCGetOneTimeTokenActivity) {
                    resultCode = -8002;
                } else if (activity instanceof OIDCCheckDAccountIDActivity ||
                        activity instanceof OIDCCheckOpenIDActivity) {
                    resultCode = -9002;
                } else {
                    Logger.debug("Unexpected Activity");
                    resultCode = -1;
                }
                break;

            case -4006:
                if (activity instanceof OIDCGetAuthTokenActivity ||
                        activity instanceof OIDCGetOneTimeTokenActivity) {
                    resultCode = -8006;
                } else if (activity instanceof OIDCCheckDAccountIDActivity ||
                        activity instanceof OIDCCheckOpenIDActivity) {
                    resultCode = -9006;
                } else {
                    Logger.debug("Unexpected Activity");
                    resultCode = -1;
                }
                break;

            case -4005:
                if (activity instanceof OIDCGetAuthTokenActivity ||
                        activity instanceof OIDCGetOneTimeTokenActivity) {
                    resultCode = -8005;
                } else if (activity instanceof OIDCCheckDAccountIDActivity ||
                        activity instanceof OIDCCheckOpenIDActivity) {
                    resultCode = -9005;
                } else {
                    Logger.debug("Unexpected Activity");
                    resultCode = -1;
                }
                break;

            // These two codes pass through unchanged whatever the activity is, so -999 maps to
            // itself.
            case -4001:
            case -999:
                resultCode = previousResultCode;
                break;

            // Any other code leaves resultCode at -999, which the caller receives together with
            // the debug log below.
            default:
                break;
        }

        Logger.debug("changeResultcodeActivity before resultCode:" + previousResultCode +
                " ,afterResultCode:" + resultCode);

        return resultCode;
    }

    /**
     * Check the revocation of the website certificate.
     *
     * @param context the context
     * @param urlStr  the URL
     * @return If ssl certificate is revoked, return "false".
     */
    public static boolean checkRevokedSsl(@Nullable final Context context, @NonNull final String urlStr) {
        // With no context, OcspUtil cannot be initialised, so the URL is reported as failing the
        // check.
        if (context == null) {
            Logger.debug("Failed to checkRevokedSsl:context is null");
            return false;
        }

        // The application context is what gets handed to OcspUtil, so the library holds no
        // reference to a short-lived Activity.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            Logger.debug("Failed to checkRevokedSsl:appContext is null");
            return false;
        }

        try {
            // OcspUtil is initialised on every call before verifyUrl, so callers need no separate
            // setup step.
            OcspUtil.init(appContext);
            int checkResult = OcspUtil.verifyUrl(urlStr, true);

            switch (checkResult) {
                // Only status 0 counts as a pass; revoked (1), unknown (2) and any other status
                // all return false.
                case 0:
                    return true;
                case 1:
                    Logger.debug("Failed to checkRevokedSsl:STATUS_REVOKED");
                    return false;
                case 2:
                    Logger.debug("Failed to checkRevokedSsl:STATUS_UNKNOWN");
                    return false;
                default:
                    Logger.debug("Failed to checkRevokedSsl:default");
                    return false;
            }
        } catch (OcspResponseException e) {
            Logger.debugWithStack(e, "Failed to checkRevokedSsl");
            return false;
        } catch (OcspRequestException e) {
            Logger.debugWithStack(e, "checkRevokedSsl:success");
            return true;
        } catch (OcspParameterException e) {
            Logger.debugWithStack(e, "Failed to checkRevokedSsl");
            return false;
        }
    }

    /**
     * Close input stream
     *
     * @param closeable closeable object, like InputStream
     */
    public static void closeQuietly(@Nullable InputStream closeable) {
        // A null stream is ignored, and an IOException from close is swallowed, so this can run in
        // cleanup paths without throwing.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // Don't rethrow
            }
        }
    }

    /**
     * get error from "WWW-Authenticate" header.
     *
     * @param connection HttpURLConnection
     * @return Returns a value included in WWW-Authenticate response header.
     */
    public static String getAuthenticateHeaderError(@Nullable HttpURLConnection connection) {
        // A null connection gives null, the same result as a header with no error attribute.
        if (connection == null) {
            Logger.debug("Failed to getAuthenticateHeaderError:connection is null");
            return null;
        }

        String errorHeaderValue = connection.getHeaderField("WWW-Authenticate");
        String authError = null;
        // A missing or empty header skips the regex, and the method returns null.
        if(!TextUtils.isEmpty(errorHeaderValue)) {
            // Captures the quoted value after "error", allowing at most one whitespace character
            // on each side of "="; for Bearer error="invalid_token", error_description="x" the
            // first match gives invalid_token.
            Pattern pattern = Pattern.compile("error\\s?=\\s?\"([^\"]*)\"");
            try {
                Matcher matcher = pattern.matcher(errorHeaderValue);
                // Only the first match is used; group(1) is the text between the quotes, and can
                // be an empty string for error="".
                if (matcher.find()) {
                    authError = matcher.group(1);
                }
            } catch (IndexOutOfBoundsException | IllegalStateException e) {
                Logger.debugWithStack(e, "Failed to getAuthenticateHeaderError");
            }
        }
        return authError;
    }

    /**
     * Gets the name of the method that called this method.
     *
     * @return Name of caller method
     */
    public static String getMethodName() {
        // Index 3 is taken as the calling method's frame, which depends on how many runtime frames
        // sit above this one in the trace; the result is only used as a method name in log calls.
        return Thread.currentThread().getStackTrace()[3].getMethodName();
    }

    /**
     * Get PackageInfo of the corresponding package name.
     *
     * @param context     the context
     * @param packageName the package name.
     * @return packageInfo of the corresponding application
     */
    @SuppressWarnings("deprecation")
    private static PackageInfo getPackageInfo(@Nullable Context context, @Nullable String packageName) {
        Logger.enter(TAG, getMethodName(), null, context, packageName);
        PackageInfo packageInfo = null;
        // A null context or package name gives a null PackageInfo, which the version and enabled
        // helpers treat as an absent package.
        if (context != null && packageName != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                try {
            	    // From API 33 the PackageInfoFlags overload is used; both branches request
            	    // flags 0, i.e. no extra package details.
            	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            	        packageInfo = packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
            	    } else {
            	        packageInfo = packageManager.getPackageInfo(packageName, 0);
            	    }
                } catch (Exception e){
                    Logger.error(TAG, getMethodName(), null, e);
                }
            }
        }
        Logger.exit(TAG, getMethodName(), null, packageInfo);
        return packageInfo;
    }

    /**
     * Gets the major package version from the package information.
     *
     * @param packageInfo package information
     * @return Returns the major version of the package. If it can't be obtained, it will return -1.
     */
    private static int getPackageVersion(@Nullable PackageInfo packageInfo) {
        Logger.enter(TAG, getMethodName(), null, packageInfo);

        // -1 means unknown; every threshold is positive, so the callers read -1 as too old.
        int packageVersion = -1;
        if (packageInfo != null && packageInfo.versionName != null) {
            // Parses the text before the first period, e.g. versionName "71.0.3578.99" gives 71.
            packageVersion = Integer.parseInt(packageInfo.versionName.substring(0, packageInfo.versionName.indexOf(PERIOD_VERSION_NAME)));
        }

        Logger.exit(TAG, getMethodName(), null, packageVersion);
        return packageVersion;
    }

    /**
     * Get deserialized Object wrapper
     *
     * @param intent   Intent
     * @param name     Object name
     * @param clazz    Class type of deserialized object
     * @param         <T> Specific Class type of deserialized object
     * @return deserialized Object if deserialization is successful. Otherwise, null.
     */
    public static <T extends Serializable> T getSerializableExtraWrapper(final Intent intent, final String name, final Class<T> clazz) {
        Logger.enter(TAG, "getSerializableExtraWrapper", null, intent, name, clazz);

        T result = null;

        // isInstance is false for null, so a missing extra or one of another type yields null
        // rather than a ClassCastException.
        Object serializableExtra = intent.getSerializableExtra(name);
        if (clazz.isInstance(serializableExtra)) {
            result = clazz.cast(serializableExtra);
        }

        Logger.exit(TAG, "getSerializableExtraWrapper", null, result);
        return result;
    }

    /**
     * Helper function to check if a device is connected to a network.
     *
     * @param context Application context
     * @return boolean status
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        Logger.enter(TAG, "isConnected", null, context);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isConnected;
        // From API 29 the active network's capabilities are checked for internet capability; a
        // null manager or null capabilities count as disconnected.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (connectivity != null) {
                Network nw = connectivity.getActiveNetwork();
                NetworkCapabilities actNw = connectivity.getNetworkCapabilities(nw);
                if ( actNw!= null && actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    isConnected = true;
                } else {
                    isConnected = false;
                }
            } else {
                isConnected = false;
            }
        } else {
            // Before API 29 the older NetworkInfo API is used, and connected means there is an
            // active network that reports isConnected.
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            isConnected = (activeNetwork != null && activeNetwork.isConnected());
        }
        Logger.exit(TAG, "isConnected", null, isConnected);
        return isConnected;
    }

    /**
     * Determine if the application is enabled in the package information.
     *
     * @param packageInfo package information
     * @return the application is enabled in the package information.
     */
    private static boolean isEnabledPackageApplication(@Nullable PackageInfo packageInfo) {
        Logger.enter(TAG, getMethodName(), null, packageInfo);

        // A null PackageInfo or applicationInfo counts as not enabled, so an uninstalled package
        // and a disabled one give the same answer.
        boolean isEnabledPackageApplication = false;
        if (packageInfo != null && packageInfo.applicationInfo != null) {
            isEnabledPackageApplication = packageInfo.applicationInfo.enabled;
        }

        Logger.exit(TAG, getMethodName(), null, isEnabledPackageApplication);
        return isEnabledPackageApplication;
    }

    /**
     * Determine SameSite support for WebView / Chrome.
     *
     * @param context the context
     * @return the true or false
     */
    public static boolean isSupportSameSite(@NonNull Context context) {
        Logger.enter(TAG, getMethodName(), null, context);

        // Before Android 7.0, only the WebView version is checked.
        // Build.VERSION_CODES.N: 24
        boolean isOldAndroid7_0 = Build.VERSION.SDK_INT < Build.VERSION_CODES.N;

        // Build.VERSION_CODES.Q: 29
        boolean isAndroid10 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

        // Both packages are looked up on every call, whatever the API level. An absent package
        // gives version -1 and "not enabled", so it always counts as too old.
        PackageInfo chromePackageInfo = getPackageInfo(context, COM_ANDROID_CHROME_PACKAGE_NAME);
        boolean isInstalledChrome = isEnabledPackageApplication(chromePackageInfo);
        boolean isTooOldChrome = getPackageVersion(chromePackageInfo) < CHROME_SUPPORT_SAME_SITE_VERSION;

        PackageInfo webViewPackageInfo = getPackageInfo(context, WEB_VIEW_PACKAGE_NAME);
        boolean isInstalledWebView = isEnabledPackageApplication(webViewPackageInfo);
        boolean isTooOldWebView = getPackageVersion(webViewPackageInfo) < WEB_VIEW_SUPPORT_SAME_SITE_VERSION;

        // The result depends on the API level. Below 24 only WebView is checked. From 24 to 28,
        // Chrome is checked when enabled, otherwise WebView. From 29 both must be enabled and at
        // least 72. E.g. on API 28 with Chrome 71 enabled and WebView 80, the result is false.
        boolean isSupportSameSite = true;
        if (isOldAndroid7_0) {
            isSupportSameSite = !isTooOldWebView;
        } else {
            if (!isAndroid10) {
                // Before Android 10, the Chrome version is checked if Chrome is enabled, otherwise the WebView version.
                if (isInstalledChrome) {
                    isSupportSameSite = !isTooOldChrome;
                } else {
                    isSupportSameSite = !isTooOldWebView;
                }
            } else {
                // From Android 10 onwards, both Chrome and WebView must be enabled and new enough.
                if (!isInstalledChrome || !isInstalledWebView || isTooOldChrome || isTooOldWebView) {
                    isSupportSameSite = false;
                }
            }
        }

        Logger.exit(TAG, getMethodName(), null, isSupportSameSite);
        return isSupportSameSite;
    }

    /**
     * Check if Chrome Custom Tabs can be used.
     *
     * @param context the context
     * @return chrome custom tabs check
     */
    public static boolean isUseChromeCustomTabs(@Nullable Context context) {
        Logger.enter(TAG, "isUseChromeCustomTabs", null, context);

        // Starts false and becomes true only when Chrome is found, its major version is at least
        // 72, and its application is enabled; e.g. "90.0.4430.91" enabled gives true.
        boolean isUseChromeCustomTabs = false;
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                try {
                    PackageInfo packageInfo;
                    // Same API 33 split as getPackageInfo, with flags 0.
                    if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU){
                        packageInfo = packageManager.getPackageInfo(COM_ANDROID_CHROME_PACKAGE_NAME, PackageManager.PackageInfoFlags.of(0));
                    }
                    else{
                        packageInfo = packageManager.getPackageInfo(COM_ANDROID_CHROME_PACKAGE_NAME, 0);
                    }
                    if (packageInfo != null && packageInfo.versionName != null) {
                        // Parsed inline rather than through getPackageVersion; a failure to parse
                        // lands in the generic Exception catch below and leaves the result false.
                        int versionNumber = Integer.parseInt(packageInfo.versionName.substring(0, packageInfo.versionName.indexOf(PERIOD_VERSION_NAME)));
                        if (versionNumber >= USE_CHROME_CUSTOM_TABS_VERSION) {
                            if (packageInfo.applicationInfo != null) {
                                if (packageInfo.applicationInfo.enabled) {
                                    isUseChromeCustomTabs = true;
                                }
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.error(TAG, "isUseChromeCustomTabs", null, e);
                } catch (Exception e){
                    Logger.error(TAG, "isUseChromeCustomTabs", null, e);
                }
            }
        }
        Logger.exit(TAG, "isUseChromeCustomTabs", null, isUseChromeCustomTabs);
        return  isUseChromeCustomTabs;
    }

    /**
     * Check if WebView can be used.
     *
     * @param context   the context
     * @return If WebView can be used, return "true".
     */
    public static boolean isUseWebView(@NonNull Context context) {
        Logger.enter(TAG, getMethodName(), null, context);
        // Usability is tested by constructing a real WebView; any exception from the constructor
        // or destroy counts as unusable.
        boolean isUseWebView = true;
        try {
            // Use WebView constructor to check.
            @SuppressWarnings("unused")
            WebView web = new WebView(context);
            // The probe view is destroyed at once, so the check keeps no WebView alive.
            web.destroy();
        } catch (Exception e) {
            isUseWebView = false;
        }
        Logger.exit(TAG, getMethodName(), null, isUseWebView);
        return isUseWebView;
    }

    /**
     * Parse jwt information.
     *
     * @param jwtStr       the jwt value.
     * @param client_secret the client secret.
     * @return jwt json object
     * @throws ParseException     Thrown if the string doesn't represent a JSON object
     *                   or parsing the JWE / JWS payload fails.
     * @throws SignatureException Thrown if the JWT verification failed
     */
    public static JSONObject parseJWT(@NonNull String jwtStr, @Nullable final String client_secret) throws ParseException, SignatureException {
        // An empty or null secret is refused first, because every path below needs it, either as
        // the key source or as the HMAC secret.
        if (TextUtils.isEmpty(client_secret)) {
            throw new ParseException("ClientSecret is empty", 0);
        }

        JWSObject findJson = null;
        JOSEObject object;
        try {
            // JOSEObject.parse decides the branch: a JWE, a JWS or an unsecured object. A string
            // that is not JOSE at all falls into the catch below.
            object = JOSEObject.parse(jwtStr);
        } catch (Exception e) {
            // Not a JOSE object, so try to parse it as plain JSON. Unsigned, it is taken only as
            // an error reply; unsigned claims are refused like an unsecured JWT.
            JSONObject json;
            try {
                // Plain JSON is returned without any signature check only when it has an "error"
                // key, e.g. {"error":"invalid_request"}; other JSON throws SignatureException, and
                // text that is not JSON throws ParseException.
                json = new JSONObject(jwtStr);
            } catch (JSONException ex) {
                throw new ParseException("JSON parse failed", 0);
            }
            if (!json.has("error")) {
                throw new SignatureException("Unsigned JSON is not accepted");
            }
            return json;
        } catch (AssertionError e) {
            // An AssertionError from the parser is turned into a ParseException so callers see one
            // checked exception type for bad input.
            throw new ParseException("Unexpected algorithm type", 0);
        }

        // JWE
        if (object instanceof JWEObject) {
            JWEObject jweObject = (JWEObject) object;

            // The JWE must use the expected encryption method and key-management algorithm before
            // any decryption is tried.
            if (!JWE_ENC_ALGORITHM.equals(jweObject.getHeader().getEncryptionMethod().getName()) ||
                    !JWE_ALG_ALGORITHM.equals(jweObject.getHeader().getAlgorithm().getName())) {
                throw new ParseException("JWE algorithme does not match", 0);
            }

            try {
                String salt = client_secret;
                // The AES key is the SHA-256 digest of the secret's bytes, which always gives 32
                // bytes, i.e. a 256-bit key. getBytes uses the platform default charset.
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                sha256.update(salt.getBytes());
                byte[] digest = sha256.digest();
                SecretKeySpec secretKeySpec = new SecretKeySpec(digest, 0, digest.length, "AES");
                AESDecrypter decrypter = new AESDecrypter(secretKeySpec);
                // Decryption unwraps the content key with the derived key and decrypts the
                // payload; failures surface as JOSEException and become ParseException.
                jweObject.decrypt(decrypter);

                Payload payload = jweObject.getPayload();
                if (payload == null) {
                    throw new ParseException("Payload is null", 0);
                }
                // The decrypted payload must itself be a JWS. toJWSObject gives null when it is
                // not one, and the null check after the branches rejects that.
                findJson = payload.toJWSObject();
            } catch (KeyLengthException e) {
                throw new ParseException("KeyLengthException", 0);
            } catch (JOSEException e) {
                throw new ParseException("JOSEException", 0);
            } catch (NoSuchAlgorithmException e) {
                throw new ParseException("MessageDigest NoSuchAlgorithmException", 0);
            }
        } else if (object instanceof JWSObject) { /* JWS */
            findJson = (JWSObject) object;
        } else if (object instanceof PlainObject) { // Unsecured JWT
            // An alg "none" token is always refused, even though the secret was supplied.
            throw new SignatureException("Unsecured JWT is not accepted");
        } else {
            throw new ParseException("Unknown JOSEObject", 0);
        }

        if (findJson == null) {
            throw new ParseException("Unknown JOSEObject", 0);
        }

        // JWS Header Validation -- HS256
        if (!JWS_ALG_ALGORITHM.equals(findJson.getHeader().getAlgorithm().getName())) {
            throw new SignatureException("JWS algorithm does not match");
        }

        // JWS Signature Validation
        try {
            // The HMAC key is the raw client secret string, not the SHA-256 digest used for JWE.
            // Exceptions from building the verifier or from verify, such as a secret too short for
            // HS256, become ParseException.
            MACVerifier macVerifier = new MACVerifier(client_secret);
            // A false result means the signature does not match the secret and becomes
            // SignatureException, kept apart from the ParseException used for malformed input.
            if(!findJson.verify(macVerifier)){
                throw new SignatureException("JWS Signature verify failed");
            }
        } catch (JOSEException e) {
            throw new ParseException("JWS Signature couldn't be verified", 0);
        }

        Payload payload = findJson.getPayload();
        if (payload == null) {
            throw new ParseException("Payload is null", 0);
        }
        try {
            // The claims must form a JSON object; a JSON array or other text gives ParseException.
            return new JSONObject(payload.toString());
        } catch (JSONException e) {
            throw new ParseException("JSON parse faild", 0);
        }
    }

    /**
     * Reading InputStream received from the server
     *
     * @param inputStream Target InputStream
     * @return String
     * @throws IOException    If the input stream is null or reading fails
     */
    public static String readInputStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new IOException("Input stream must not be null");
        }
        // The reader uses the platform default charset. The stream is not closed here; closing it
        // is left to the caller, for example through closeQuietly.
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        char[] buffer = new char[INITIAL_READ_BUFFER_SIZE];
        StringBuilder stringBuilder = new StringBuilder();
        int read;
        // Reads up to 1024 chars at a time and appends only the count actually read, so a final
        // short chunk adds no stale buffer contents; e.g. 2500 chars arrive as 1024, 1024 and 452.
        while ((read = br.read(buffer)) != -1) {
            stringBuilder.append(buffer, 0, read);
        }
        return stringBuilder.toString();
    }

    /**
     * Dummy call to disable back button.
     */
    static void registerBackDisableCallback(Activity activity) {
        Logger.enter(TAG, "registerBackDisableCallback", null, activity);
        // On API 33 and later a no-op callback at default priority consumes back gestures, so back
        // does nothing while it is registered; below 33 both register and unregister do nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // A single shared instance is created lazily so that unregister can pass the exact
            // object that was registered.
            if (sOnBackDisableCallback == null) {
                sOnBackDisableCallback = () -> {};
            }
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    sOnBackDisableCallback
            );
        }
        Logger.exit(TAG, "registerBackDisableCallback", null);
    }

    /**
     * Unregister dummy. If necessary.
     */
    static void unregisterBackDisableCallback(Activity activity) {
        Logger.enter(TAG, "unregisterOnBackInvokedCallback", null, activity);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Skipped when register never ran on API 33 or later, since the shared callback is
            // then still null.
            if (sOnBackDisableCallback != null) {
                activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(sOnBackDisableCallback);
            }
        }

        Logger.exit(TAG, "unregisterOnBackInvokedCallback", null);
    }
}
