package ini.dcm.mediaplayer.ibis.plugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Plugin API definition for Ibis plugins.
 *
 */
public interface Plugin {

	/**
	 * Called for each {@link PluginMethodInvocation} intercepted from application JS code.
	 *
	 * @param name name of the intercepted plugin method call.
	 * @param parameters parameter values.
	 */
	void invokeMethod(String name, Map<String, Object> parameters) throws Exception;
	
	/**
	 * Handle a specific player event.
	 */
	void handleEvent(Object eventType);
	
	/**
	 * Intercepted network request.
	 */
	final class HttpRequest {
		
		/** Location of the request. */
		public final String url;

		/** Origin of the request. */
		public final String origin;

		/** Headers; an empty list if none were given. */
		public final Collection<Header> headers;
		
		/** Optional data: may be null. */
		public final String data;

		public HttpRequest(String origin, String url, Collection<Header> headers, String data) {
			this.origin = origin;
			this.url = url;
			// headers is never null; a null argument becomes an empty list.
			this.headers = headers != null ? headers : PluginUtil.toHeaderList(new HashMap());
			this.data = data;
		}
	}
	
	/**
	 * Passes the given request to the plugin.
	 */
	void sendHttpRequest(HttpRequest request) throws Exception;

	/**
	 * Same as {@link #sendHttpRequest} but includes the requested contentType.
	 * @param request of type {@link HttpRequest}.
	 * @param contentType content type.<ul><li>audio</li><li>video</li><li>text</li><li>unknown</li></ul>
	 */
	void sendHttpRequestTo(HttpRequest request, String contentType) throws Exception;
	
	/**
	 * Key response for a key request.
	 */
	final class KeyResponse {
		public final String uuid;
		
		/** The actual key response payload. */
		public final byte[] payload;
		public String customData;
		
		public KeyResponse(String uuid, byte[] payload, String customData) {
			this.uuid = uuid;
			this.payload = payload;
			this.customData = customData;
			
			// customData is not null after construction; a missing value becomes an empty string.
			if (this.customData == null) {
				this.customData = "";
			}
		}
	}
	
	/**
	 * Key information passing from the Plugin to the host/app.
	 */
	class KeyRequest {
		public final String url;
		public final byte[] data;
		
		public KeyRequest(String url, byte[] data) {
			this.url = url;
			this.data = data;
		}
	}
	
	/**
	 * Handles a key request and its response for the given task.
	 */
	void provideLicense(int taskId, KeyRequest request, KeyResponse response) throws Exception;
	
	/**
	 * Key request callback.
	 */
	interface KeyListener {
		/**
		 * @param taskId which has generated the key response
		 * @param response resulting key data
		 */
		void onKeyResponse(int taskId, byte[] response);
		
		/**
		 * @param taskId operation that has generated the error
		 * @param errorCode error code
		 * @param errorReason user readable error message
		 */
		void onKeyError(int taskId, int errorCode, String errorReason);
		
	}
	
	void setKeyListener(KeyListener keyListener);
	
	/** Reports the status of the given task. */
	void reportStatus(int taskId, Status status) throws Exception;
	final class Status {
		/** If the task was executed successfully. */
		public final boolean success;
		
		/** Error code if sucess is false. */
		public final int code;
		
		/** Human readable error message. */
		public final String message;
		
		/** Optional caused exception. */
		public final Exception cause;
		
		/**
		 * Default status: success with code 0 and no message.
		 */
		public Status() {
			this(true, 0, null);
		}
		
		/**
		 * Failure with the given code and message.
		 */
		public Status(int code, String message) {
			this(false, code, message);
		}
		
		public Status(boolean success, int code, String message) {
			this(success, code, message, null);
		}
		
		/**
		 * Reached only through the public constructors, which pass null, so cause is always null.
		 */
		private Status(boolean success, int code, String message, Exception cause) {
			this.success = success;
			this.code = code;
			this.message = message;
			this.cause = cause;
		}
	}
	
	/**
	 * This extends Plugin.Exception, not java.lang.Exception, because the nested Exception below
	 * shadows it inside Plugin.
	 */
	public class UserException extends Exception {
		
		private final int errorCode;
		
		public UserException(int errorCode, String message) {
			super(message);
			this.errorCode = errorCode;
		}
		
		public UserException(int errorCode, String message, Throwable cause) {
			super(message, cause);
			this.errorCode = errorCode;
		}
		
		/**
		 * Without an explicit code the error code is -1.
		 */
		public UserException(String message) {
			this(-1, message);
		}
		
		public UserException(String message, Throwable cause) {
			this(-1, message, cause);
		}
		
		public int getErrorCode() {
			return errorCode;
		}
	}
	
	/**
	 * Inside Plugin, every unqualified Exception means this type, including the throws clauses,
	 * Status.cause and reportError's parameter. java.lang.Exception has to be written in full.
	 */
	public class Exception extends java.lang.Exception {
		public Exception(String msg) {
			super(msg);
		}
		
		public Exception(String msg, Throwable cause) {
			super(msg, cause);
		}
	}
	
	/**
	 * Http request and response information.
	 */
	final class HttpResponse {
		
		/** Final url as requested. */
		public String url;
		/**
		 * Never null after construction. PluginUtil.normalizeResponse removes entries from it, so
		 * it must support removal.
		 */
		public Collection<Header> responseHeaders;
		/**
		 * -1 means no position. PluginUtil sends unset positions as -1 and keeps its own value
		 * when -1 comes back.
		 */
		public long startPosition;
		public long endPosition;
		
		public HttpResponse(String url, Collection<Header> responseHeaders, long startPosition, long endPosition) {
			this.url = url;
			this.responseHeaders = responseHeaders == null ? PluginUtil.toHeaderList(new HashMap()) : responseHeaders;
			this.startPosition = startPosition;
			this.endPosition = endPosition;
		}
	}
	
	/**
	 * Passes a data request to the plugin, which returns the request to perform.
	 * @param request {@link HttpResponse}.
	 */
	HttpResponse sendRequest(HttpResponse request) throws Exception;
	
	/**
	 * Same as {@link #sendRequest} but includes the requested contentType.
	 * @param request of type {@link HttpResponse}.
	 * @param contentType requested content type.
	 */
	HttpResponse sendRequestTo(HttpResponse request, String contentType) throws Exception;

    /**
     * Error information.
     */
	final class ErrorInfo {
		public final int code;
		public final String message;

		public ErrorInfo(int code, String message) {
			this.code = code;
			this.message = message;
		}
	}

    /**
     * Notifies the plugin of an error raised while it handled a request.
     */
    void reportError(Exception e);

	interface UrlFilter {

		/**
         * The plugin may rewrite some of the urls for which it is configured.
         * @param url Url to handle.
         * @return Filtered url.
         */
		String rewrite(String url);

		/** The configured value of a key the filter matches, else null. */
		default String getString(String key) {
			return matches(key) ? rewrite(key) : null;
		}

		/**
         * Tests if the given url should be matched.
         * @param url Candidate.
         * @return true if a match for this plugin.
         */
		boolean matches(String url);
	}

	/**
     * Returns the url filter of this plugin.
     * @return a filter to match urls.
     */
	UrlFilter getConfiguration();

    /**
     * @return DRM scheme UUIDs supported by this plugin.
     */
	UUID[] getSupportedUuids();

	final class ByteRange {
		public final long startByte;
		public final long endByte;

		public ByteRange(long startByte, long endByte) {
			this.startByte = startByte;
			this.endByte = endByte;
		}
	}

	final class TrackIndex {
		public final int index;

		public TrackIndex(int index) {
			this.index = index;
		}
	}

	/**
	 * Prepares the given byte ranges.
	 */
	int prepareBatch(ByteRange[] ranges, long timeoutUs) throws Exception;
	
	/**
	 * Reads samples for the given tracks.
	 */
	int readSamples(ErrorInfo errorInfo, TrackIndex[] tracks, int offset, int length, long timeoutUs) throws Exception;

    /**
     * Choose from a list of keyresponses.
     * @return the chosen keyresponse.
     */
	KeyResponse selectResponse(KeyResponse[] response) throws Exception;

	boolean isActive();

	/**
	 * Retry and cache settings.
	 */
	final class Settings {

		/**
         * Number of retries.
         */
		public int maxRetries;

		/**
         * Enables caching of responses.
         */
		public boolean useCache;

		/**
		 * Defaults: 10 retries and no caching.
		 */
		public Settings() {
			this(10, false);
		}

		public Settings(int retryCount, boolean useCache) {
			this.maxRetries = retryCount;
			this.useCache = useCache;
		}

		/** Transfer the given configuration settings to a new instance. */
		public Settings copy() {
			// Changes made to the returned instance do not affect this one.
			return new Settings(maxRetries, useCache);
		}
	}

	/**
     * Opens the plugin session.
     */
	void openSession() throws Exception;

    /**
     * Closes the plugin session.
     */
	void closeSession() throws Exception;

	/**
	 * Negotiates the given settings with the plugin.
	 */
	Plugin.Settings negotiateSettings(Plugin.Settings settings) throws Exception;

	boolean isStreaming();
	
	final class Header {

		public final String name;
		public final String value;

		public Header(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	Empty getCallback();

	void setCallback(Empty callback);

	final class Empty {
	}

	Empty swapCallback(Empty undefined) throws Exception;

}
