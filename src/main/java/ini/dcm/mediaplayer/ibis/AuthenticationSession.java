/*
 * Fetches an authentication token over HTTP and reports the outcome to a listener.
 * startAuthentication stores the URL, user and listener, then startAuthRequest builds an encrypted
 * Basic credential and hands a ParsingLoadable to an ExoPlayer Loader. loadCallback stores the
 * parsed token or decides whether to retry, and it uses the shared initialAuth flag to choose
 * between the first-time and renewal callbacks. Callers poll needsAuthentication and call
 * renewAuthentication, which resends the same request with the stored URL and user.
 */
package ini.dcm.mediaplayer.ibis;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encapsulates the asynchronous retrieval of the authentication
 * token.
 */
public class AuthenticationSession {
	// ----------------------------------------------------
	// Context management
	// ----------------------------------------------------
	public interface AuthenticationListener {
		// This interface describes the results expected after a call to startAuthentication.
		// If authentication succeeds, the token may be obtained by a call to getToken().
		void onAuthSuccess();
		/**
		 * Fired instead of onAuthSuccess when the completed request was started by
		 * renewAuthentication.
		 */
		void onAuthRenewSuccess();
		/**
		 * Receives the last error, after onLoadError has stopped retrying.
		 */
		void onAuthFailure(IOException exception);
		void onAuthRenewFailure(IOException exception);
	}

	/**
	 * The context is used to read the keys.ini asset and the device ANDROID_ID.
	 */
	public AuthenticationSession(Context context) {
		this.context=context;
	}

	private final Context context;

	// ----------------------------------------------------
	// Initiate and process authentication
	// ----------------------------------------------------
	public boolean startAuthentication(String authUrl, String userName, AuthenticationListener listener) {
		// These are kept in fields so renewAuthentication can resend the same request later.
		this.authUrl = authUrl;
		this.userName = userName;
		this.listener = listener;
		initialAuth = true;
		// A false result means building the request threw, and in that case no listener callback
		// follows.
		return startAuthRequest();
	}
	
	/**
	 * Sends the authentication request; returns false if it could not be started.
	 */
	private boolean startAuthRequest() {

		try{
			authAttempts = 0;
			// Build request parameters
			String timestamp = currentTimestampSeconds();
			// The one timestamp is used both in the cipher counter and in the x-issue-time header,
			// so the two always agree.
			DefaultHttpDataSource httpDataSource = new DefaultHttpDataSource.Factory().setUserAgent("MediaPlayer").createDataSource();
			String encryptedCredentials = encryptCredentials(timestamp);
		    final Map<String, String> headers = new HashMap<>();
		    // The Basic value is not user:password; it is the Base64 text built by
		    // encryptCredentials.
		    headers.put("Authorization", "Basic " + encryptedCredentials);
		    headers.put("x-issue-time", timestamp);
		    DataSpec dataSpec = new DataSpec.Builder()
					.setUri(Uri.parse(authUrl)).setHttpRequestHeaders(headers)
					.setHttpMethod(DataSpec.HTTP_METHOD_GET).build();
			MediaLog.info("AuthSession", "auth request sent");
			ParsingLoadable<AuthToken> loadable = new ParsingLoadable<AuthToken>(
					httpDataSource, dataSpec, 10010, new AuthToken.TokenResponseParser());
			// onLoadCanceled clears initialAuth, so the flag is saved before cancelPending and
			// restored after it in case the cancel callback runs.
			boolean initial = initialAuth;
			cancelPending();
			initialAuth = initial;
			loader = new Loader("AuthLoader");
			// The 3 is the Loader's default minimum retry count; onLoadError applies its own
			// give-up rule.
			loader.startLoading(loadable, loadCallback, 3);
			return true;
		}
		catch (Exception e) {
			// Any failure here, such as a missing key entry or a cipher error, is reported only
			// through this return value.
			return false;
		}
	}

	// ----------------------------------------------------
	// Token retrieval
	// ----------------------------------------------------

	public String getToken() {
		// This is null until a load completes, and it can return an expired value, which
		// needsAuthentication checks for.
		return token != null ? token.value : null;
	}
	
	// ----------------------------------------------------
	// Utilities
	// ----------------------------------------------------
	private static String currentTimestampSeconds() {
        // Seconds since EPOCH, 1st January 1970 in UTC timezone.
        return Integer.toString((int) (System.currentTimeMillis() / 1000));
	}

	/**
	 * keys.ini is opened again for every lookup. A missing file, a read error or an absent key
	 * gives null, and errors are logged rather than thrown.
	 */
	private String readKeyFromAssets(String key) {
		Properties properties = new Properties();
		InputStream in = null;
		String resultKey=null;
		try{
			in = context.getAssets().open("keys.ini");
			properties.load(in);
			resultKey=properties.getProperty(key);
		}catch (IOException e) {
				MediaLog.error("AuthSession", "AuthenticationSession get the following error when trying to read <keys> file : "+e,e);
		} finally {
			if(in!=null)
				try {
					in.close();
				}
				catch (IOException e) {
					MediaLog.error("AuthSession", "AuthenticationSession get the following error when trying to close keys file input stream : "+e,e);
				}
		}
		return resultKey;
	}

	private String encryptCredentials(String timestamp) throws Exception {

		// ANDROID_ID can be null, and the empty string used instead makes the plaintext
		// "user::<key>".
		String player = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		if (player == null) {
			player = "";
		}

		// A null from readKeyFromAssets makes Base64.decode throw, and startAuthRequest turns that
		// into a false result.
		byte[] inKey = Base64.decode(readKeyFromAssets("KEY"), Base64.DEFAULT); 
		byte[] inCounter = Base64.decode(readKeyFromAssets("IV"), Base64.DEFAULT);

		// new String(inKey) decodes the raw key bytes with the platform default charset.
		String plainText = userName + ":" + player + ":" + new String(inKey);
		byte[] secret = aesCtrEncrypt(plainText, timestamp, inKey, inCounter);

		byte[] head = (userName + ":").getBytes("UTF-8");
		// Layout is the clear "userName:" followed by the ciphertext. For user "bob" (4 header
		// bytes) and a 30-byte plaintext, this gives 34 bytes before Base64.
		byte[] result = new byte[head.length + secret.length];
		System.arraycopy(head, 0, result, 0, head.length);
		System.arraycopy(secret, 0, result, head.length, secret.length);

		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	/**
	 * counterBytes is changed in place. The timestamp bytes are written so they end just before
	 * index 10: a 10-digit timestamp fills bytes 0 to 9, and a 9-digit one fills 1 to 9. The
	 * counter must be at least 10 bytes and a valid AES IV length, and the key must be a valid AES
	 * key length.
	 */
	byte[] aesCtrEncrypt(String message, String timestamp, byte[] keyBytes, byte[] counterBytes) throws Exception {

		byte[] timeBytes = timestamp.getBytes("UTF-8");
		System.arraycopy(timeBytes, 0, counterBytes, 10 - timeBytes.length, timeBytes.length);

		SecretKeySpec encKey = new SecretKeySpec(keyBytes, "AES"); 
		IvParameterSpec encIv = new IvParameterSpec(counterBytes);
		Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, encKey, encIv);
		// CTR mode with no padding gives exactly as many bytes as the UTF-8 message.
		return aes.doFinal(message.getBytes("UTF-8"));
	}

	/**
	 * A non-null loader means a request is in flight, so no new one is suggested until it finishes
	 * or fails.
	 */
	public boolean needsAuthentication()
	{
		// Do not attempt to renew if request is pending
		if(loader != null)
			return false;
		
		return token == null || token.isExpired();
	}

	/**
	 * Only a loader that is still loading is released and cleared; any other non-null loader is
	 * left as it is.
	 */
	public void cancelPending() {
		if ((loader != null) && (loader.isLoading())) {
			loader.release();
			loader = null;
		}
	}

	/**
	 * The listener will get the Renew callbacks. The boolean from startAuthRequest is dropped, so
	 * a request that cannot be built produces no callback.
	 */
	public void renewAuthentication() {
		initialAuth = false;
		startAuthRequest(); // not initial authentication
	}

	// ----------------------------------------------------

	private static class AuthToken {
		// ------------------------------------------------
		final String value;
		/**
		 * This is local wall-clock time taken when the response is parsed, not a time sent by the
		 * server.
		 */
		final long issuedAtMillis;

		AuthToken(String value) {
			this.value = value;
			this.issuedAtMillis = nowMillis();
		}

		static long nowMillis() {
			return System.currentTimeMillis();
		}

		/**
		 * The window is 20*60*60*1000 = 72,000,000 ms, which fits in an int.
		 */
		public boolean isExpired() {
			// Tokens are considered expired 20 hours after they were received
			return issuedAtMillis + (20 * 60 * 60 * 1000)
					< nowMillis();
		}

		// ------------------------------------------------

		public static class TokenResponseParser implements ParsingLoadable.Parser<AuthToken> {

			@Override
			public AuthToken parse(Uri uri, InputStream response) throws IOException {
				byte[] bytes = Util.toByteArray(response);
				try {
					String responseText;
					responseText = new String(bytes, "UTF-8");
					try {
						MediaLog.debug("PAuth", "PA response received");
						JSONObject jsonObject = new JSONObject(responseText);
						boolean auth = jsonObject.getBoolean("auth");
						String tokenValue = optStringOrNull(jsonObject, "token", null);
						if (auth && tokenValue != null) {
							return new AuthToken(tokenValue);
						}
						else {
							throw new AuthenticationFailureException(
									"Plugin auth is not valid: auth=" + auth + " token=" + tokenValue);
						}
					}
					catch (JSONException e) {
						throw new IOException(
								"Error in plugin authentication message: " + responseText, e);
					}
				}
				catch (UnsupportedEncodingException e) {
					throw new IOException(
							"Error in plugin authentication message: unsupported message encoding", e);
				}
			}

			/**
			 * Returns the default when the key is absent, holds JSON null, or getString throws.
			 */
			private static String optStringOrNull(JSONObject jsonObject, String key,
												  String defaultValue) {
				try {
					return jsonObject.has(key) && !jsonObject.isNull(key) ?
							jsonObject.getString(key) : defaultValue;
				}
				catch (JSONException e) {
					return defaultValue;
				}
			}

		}

	}

	// ----------------------------------------------------

	private String authUrl;
	private String userName;
	/**
	 * Replaced by each completed load and never cleared on failure, so an older token stays
	 * readable.
	 */
	AuthToken token;
	private AuthenticationListener listener;
	private int authAttempts;
	/**
	 * Non-null exactly while a request is outstanding, which is what needsAuthentication relies
	 * on.
	 */
	private Loader loader = null;
	/**
	 * Chooses between the initial and renewal listener callbacks, and is reset to false after
	 * every outcome.
	 */
	private boolean initialAuth;

	public Loader.Callback<ParsingLoadable<AuthToken>> loadCallback = new Loader.Callback<ParsingLoadable<AuthToken>>() {
		@Override
		public Loader.LoadErrorAction onLoadError(ParsingLoadable<AuthToken> loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
			MediaLog.info("AuthSession", "auth failure " + error);
			// errorCount includes the current error, so the first error (1+1=2) retries and the
			// second (2+1=3) gives up. Bad HTTP status, bad content type and rejected credentials
			// stop immediately.
			boolean giveUp = errorCount + 1 >= 3
					|| (error instanceof HttpDataSource.InvalidResponseCodeException)
					|| (error instanceof HttpDataSource.InvalidContentTypeException)
					|| (error instanceof AuthenticationFailureException);
			if (giveUp) {
				// The loader is cleared before the listener runs, so a listener that checks
				// needsAuthentication or renews from inside the callback does not see a pending
				// request.
				loader.release();
				loader = null;
				if(listener != null){
					if(initialAuth)
						listener.onAuthFailure(error);
					else
						listener.onAuthRenewFailure(error);
				}
				initialAuth = false;
				return Loader.DONT_RETRY;
			}
			else {
				return Loader.RETRY;
			}
		}
		@Override
		public void onLoadCompleted(ParsingLoadable<AuthToken> loadable, long elapsedRealtimeMs, long loadDurationMs) {
			// A successful load always has a result, because the parser either returns a token or
			// throws.
			token = loadable.getResult();
			MediaLog.info("AuthSession", "auth response received");
			loader.release();
			loader = null;
			if(listener != null){
				if(initialAuth)
					listener.onAuthSuccess();
				else
					listener.onAuthRenewSuccess();
			}
			// After any outcome, a later renewAuthentication runs as a renewal unless
			// startAuthentication sets the flag again.
			initialAuth = false;
		}
		@Override
		public void onLoadCanceled(ParsingLoadable<AuthToken> loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
			// Cancellation notifies no listener; it only marks the session idle.
			loader = null;
			initialAuth = false;
		}
	};

	// ----------------------------------------------------

	private static final class AuthenticationFailureException extends IOException {

		/**
		 * Its own type lets onLoadError tell rejected credentials apart from I/O errors that can
		 * be retried.
		 */
		AuthenticationFailureException(String message) {
			super(message);
		}

	}

}
