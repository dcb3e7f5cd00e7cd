/*
 * Converts between ExoPlayer data specs and the plugin's request and response types, and sends
 * them through a Plugin. Header maps are flattened into Plugin.Header lists and grouped back by
 * name. Unset positions travel to the plugin as -1. The url, headers and byte range the plugin
 * returns are built into a new DataSpec. applyPlugin and sendPluginRequest hand a Plugin.Exception
 * to plugin.reportError and carry on, while the fetch and send methods pass it to the caller.
 */
package ini.dcm.mediaplayer.ibis.plugin;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.MediaLog;
import ini.dcm.mediaplayer.ibis.SniffedManifest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PluginUtil {

	/** Marks an unset position in a data spec. */
	private static final long TIME_UNSET = -9223372036854775807L;

	/**
	 * Wraps a new given dataspec inside a plugin custom handshake provider.
	 */
	public static DataSpec applyPlugin(DataSpec dataSpec, Plugin plugin, int contentType) {
		// With no plugin, or after a Plugin.Exception has gone to reportError, the caller gets
		// back the same dataSpec it passed in.
		if (plugin != null) {
			try {
				return fetchWithPlugin(plugin, dataSpec, contentType);
			} catch (Plugin.Exception e) {
				plugin.reportError(e);
			}
		}
		return dataSpec;
	}

	/**
	 * Sends a specific request type to the given plugin.
	 *
	 * @param contentType type. This value is described by {@link PluginUtil#describeType}.
	 */
	public static DataSpec fetchWithPlugin(Plugin plugin, DataSpec source, int contentType) throws Plugin.Exception {
		// DataSpec keeps one value per header, so listValues first wraps each value in a one-item
		// list for toHeaderList.
		Collection<Plugin.Header> headers = toHeaderList(listValues(source.httpRequestHeaders));
		// Unset positions are sent to the plugin as -1. Example: position equal to TIME_UNSET and length of
		// 999 give start -1 and end 999.
		long start = source.position != TIME_UNSET ? source.position : -1;
		long end = source.length != TIME_UNSET ? source.length : -1;

		Plugin.HttpResponse response = new Plugin.HttpResponse(source.uri.toString(), headers, start, end);

		// The plugin's returned response replaces the one that was sent, and normalizeResponse
		// makes its url non-null before Uri.parse below.
		response = plugin.sendRequestTo(response, describeType(contentType));
		normalizeResponse(response);

		// Headers from the plugin replace the source headers, and several values of one name are
		// joined into a single string.
		DataSpec output = source.buildUpon().setUri(Uri.parse(response.url)).setHttpRequestHeaders(joinValues(toHeaderMap(response.responseHeaders))).build();

		// A -1 from the plugin keeps the spec's own value, and endPosition is used as the length.
		// Example: startPosition 100 and endPosition -1 give position 100 with the length
		// unchanged.
		if (response.startPosition != -1 || response.endPosition != -1) {
			output = output.buildUpon()
				.setPosition(response.startPosition == -1 ? output.position : response.startPosition)
			    .setLength(response.endPosition == -1 ? output.length : response.endPosition).build();
		}

		return output;
	}

	public static DataSpec fetchUrl(Plugin plugin, String url, Collection<Plugin.Header> headers, int start, int end) throws Plugin.Exception {
		try {
			Plugin.HttpResponse response = new Plugin.HttpResponse(url, headers, start, end);

			response = plugin.sendRequest(response);
			normalizeResponse(response);

			final Map<String, List<String>> headerList = PluginUtil.toHeaderMap(response.responseHeaders);

			// Plugin values other than -1 override the caller's range. Example: start -1, end -1
			// and a response of 500 and -1 give requestStart 500 and requestEnd -1, so only the
			// position is set.
			int requestStart = start;
			int requestEnd = end;
			if (response.startPosition != -1) {
				requestStart = (int) response.startPosition;
			}
			if (response.endPosition != -1) {
				requestEnd = (int) response.endPosition;
			}

			// The GET spec is built for the requested url, then its uri is replaced by the url the
			// plugin returned.
			DataSpec dataSpec = new DataSpec.Builder().setUri(url).setHttpMethod(DataSpec.HTTP_METHOD_GET).build().buildUpon()
				.setUri(Uri.parse(response.url)).setHttpRequestHeaders(joinValues(headerList)).build();
			if (requestStart != -1 || requestEnd != -1) {
				return dataSpec.buildUpon()
					.setPosition(requestStart != -1 ? requestStart : dataSpec.position)
					.setLength(requestEnd != -1 ? requestEnd : dataSpec.length).build();
			}

			return dataSpec;
		} catch (Plugin.Exception e) {
			// A Plugin.Exception passes through unchanged, and any other exception is wrapped so
			// callers only handle Plugin.Exception.
			throw e;
		} catch (Exception e) {
			throw new Plugin.Exception("Plugin data error: " + e, e);
		}
	}

	public static DataSpec fetchUrlWithHeaders(Plugin plugin, String url, Map<String, List<String>> headers) throws Plugin.Exception {
		// Both positions are -1, so the range the plugin returns, if any, decides the spec.
		return fetchUrl(plugin, url, toHeaderList(headers), -1, -1);
	}

	public static Plugin.HttpRequest buildRequest(Uri url, Uri origin, Map<String, List<String>> headerMap, String data) {
		final RequestBuilder requestBuilder = new RequestBuilder();
		requestBuilder.setUrl(url.toString()).setOrigin(origin.toString());

		if (headerMap != null) {
			for (String name : headerMap.keySet()) {
				// A header with a null name is skipped, and each value of a named header is added
				// separately.
				if (name == null) {
					continue;
				}
                
                for (String value : headerMap.get(name)) {
				
					requestBuilder.addHeader(name, value);
				}
			}
		}

		if (data != null) {
			requestBuilder.setData(data);
		}

		return requestBuilder.build();
	}

	/**
	 * @param source   data source that handled the request.
	 * @param dataSpec requested data spec.
	 */
	public static Plugin.HttpRequest buildRequestFrom(DataSource source, DataSpec dataSpec) {
		// When the data source reports no uri, the requested uri serves as the origin.
		final Uri origin = source.getUri() != null ? source.getUri() : dataSpec.uri;

		// The resolved address of the origin host is sent as the request data. It is null for
		// schemes that do not start with "http" and for hosts that cannot be resolved.
		return PluginUtil.buildRequest(dataSpec.uri, origin, source.getResponseHeaders(), resolveHostAddress(origin));
	}

	public static Plugin.HttpRequest buildRequestFromSource(SniffedManifest source) {
		return buildRequest(source.uri, source.origin, source.headers, source.pluginData);
	}

    /**
     * @param streamType destination of the http request.<ul>
     * <li>1: audio</li>
     * <li>2: video</li>
     * <li>3: text</li>
     * <li>other: unknown</li>
     * </ul>
     *
     * @return a string describing the specified stream type.
     */
	public static String describeType(int streamType) {
		switch (streamType) {
            case 1:
                return "audio";
            case 2:
                return "video";
            case 3:
                return "text";
        }
		return "unknown";
	}

    /**
     * @param uri Request url
     * @return the resolved IP address of the host for http(s) urls, else null.
     */
	public static String resolveHostAddress(Uri uri) {
		// A null scheme becomes "", which starts with neither prefix, so no lookup is made.
		final String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.US) : "";

		if (scheme.startsWith("http") || scheme.startsWith("https")) {
			try {
				// InetAddress.getByName performs the name lookup on the calling thread and may
				// block until it completes.
				return InetAddress.getByName(uri.getHost()).getHostAddress();
			} catch (UnknownHostException e) {
				MediaLog.d("PluginUtil", "unknown address for " + uri.getHost());
				return null;
			}
		}
		return null;
	}

    /**
     * Flattens a header map into a list with one entry per header value.
     */
	public static Collection<Plugin.Header> toHeaderList(Map<String, List<String>> headers) {
		// A null map gives an empty list. Entries follow the map's iteration order, with one
		// Header per value.
		final ArrayList<Plugin.Header> result = new ArrayList<Plugin.Header>();

		if (headers != null) {
			for (String name : headers.keySet()) {
				for (String value : headers.get(name)) {
					result.add(new Plugin.Header(name, value));
				}
			}
		}

		return result;
	}

	/** DataSpec holds one value a header; each becomes a one-item list. */
	private static Map<String, List<String>> listValues(Map<String, String> headers) {
		final HashMap<String, List<String>> result = new HashMap<String, List<String>>();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			// Each value goes into a mutable ArrayList, so values can later be added under that
			// name.
			result.put(header.getKey(), new ArrayList<String>(java.util.Collections.singletonList(header.getValue())));
		}
		return result;
	}

	/** Several values of one header are joined with ", ", as HTTP allows. */
	public static Map<String, String> joinValues(Map<String, List<String>> headers) {
		final HashMap<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			// Example: values ["a", "b"] become "a, b".
			result.put(header.getKey(), TextUtils.join(", ", header.getValue()));
		}
		return result;
	}

	public static Map<String, List<String>> toHeaderMap(Collection<Plugin.Header> headers) {
		final HashMap<String, List<String>> result = new HashMap<String, List<String>>();

		if (headers != null) {
			for (final Plugin.Header h : headers) {
				// Values are grouped by name in the order met, and a repeated name and value pair
				// is kept twice.
				if (!result.containsKey(h.name)) {
					result.put(h.name, new ArrayList<String>());
				}
				result.get(h.name).add(h.value);
			}
		}

		return result;
	}

	public static void sendPluginRequest(DataSpec dataSpec, Plugin plugin, int streamType, Uri origin, Map<String, List<String>> headers, String data) {
		if (plugin != null) {
			try {
				sendRequest(plugin, streamType, dataSpec.uri, origin, headers, data);
			} catch (Plugin.Exception e) {
				plugin.reportError(e);
			}
		}
	}

	/**
	 * Creates a typed request with the specified destination.
	 *
	 * @param streamType destination containertype, as described by {@link PluginUtil#describeType}.
	 */
	public static void sendRequest(Plugin plugin, int streamType, Uri uri, Uri origin, Map<String, List<String>> headerMap, String data) throws Plugin.Exception {
		// A null origin is replaced by the request uri, so the plugin always receives an origin.
		plugin.sendHttpRequestTo(buildRequest(uri, origin == null ? uri : origin, headerMap, data), describeType(streamType));
	}

	/**
	 * Replaces a null url and drops headers without a name.
	 */
	public static void normalizeResponse(Plugin.HttpResponse response) {
		// Entries with a null or empty name are dropped through the iterator, so the plugin's
		// header collection must support remove.
		if (response.url == null) {
			response.url = "";
		}
		if (response.responseHeaders != null) {
			Iterator<Plugin.Header> it = response.responseHeaders.iterator();
			while (it.hasNext()) {
				if (TextUtils.isEmpty(it.next().name)) {
					it.remove();
				}
			}
		}
	}

	public static int normalizeCode(int errorCode) {
		// Zero becomes 2 and any other code passes through. Example: 0 gives 2, and 5 gives 5.
		return errorCode == 0 ? 2 : errorCode;
	}

	/**
	 * Collects headers grouped by name, and build flattens them with toHeaderList into a
	 * Plugin.HttpRequest.
	 */
	private static class RequestBuilder {

		private Map<String, List<String>> headers = new HashMap<String, List<String>>();

		private String data;

		private String origin;

		private String url;

		public RequestBuilder() {
		}

		public Plugin.HttpRequest build() {
			return new Plugin.HttpRequest(origin, url, toHeaderList(headers), data);
		}

		public RequestBuilder setData(String data) {
			this.data = data;
			return this;
		}

		public RequestBuilder addHeader(String name, String value) {
			// The map is created again if it is ever null, so addHeader never adds to a missing
			// map.
			if (headers == null) {
				headers = new HashMap<String, List<String>>();
			}
			if (headers.containsKey(name)) {
				headers.get(name).add(value);
			} else {
				final List<String> header = new ArrayList<String>();
				header.add(value);
				headers.put(name, header);
			}
			return this;
		}

		public RequestBuilder setUrl(String url) {
			this.url = url;
			return this;
		}

		public RequestBuilder setOrigin(String host) {
			this.origin = host;
			return this;
		}
	}
}
