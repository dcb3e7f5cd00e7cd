package ini.dcm.mediaplayer.common;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads the bytes behind a URI: a local file (readBytes) or an HTTP(S) GET (request), as
 * MediaPlayer loads side-loaded subtitles; the licence POSTs of AcquireLicenseManager and the ad
 * requests of MediaServerAds go through request too.
 */
public final class HttpUtil {
  private HttpUtil() {
  }

  /** The status, headers and body of an HTTP response. */
  public static final class Response {
    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final byte[] body;

    Response(int statusCode, Map<String, List<String>> headers, byte[] body) {
      this.statusCode = statusCode;
      this.headers = headers;
      this.body = body;
    }

    public int statusCode() {
      return statusCode;
    }

    public boolean isSuccessful() {
      return statusCode / 100 == 2;
    }

    public Map<String, List<String>> headers() {
      return headers;
    }

    /** The values of a header, matched case-insensitively; empty when it is absent. */
    public String[] headerValues(String name) {
      for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
        if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
          return entry.getValue().toArray(new String[0]);
        }
      }
      return new String[0];
    }

    public byte[] body() {
      return body;
    }
  }

  /** Reads a local file, given as a file: URI or as a plain path. */
  public static byte[] readBytes(Uri uri) throws IOException {
    String path = uri.getPath();
    if (path == null) throw new IOException("no path: " + uri);
    try (InputStream in = new FileInputStream(new File(path))) {
      return readAll(in);
    }
  }

  /** GETs the URI; the body of an error response is read too, or is empty when there is none. */
  public static Response request(Uri uri) throws IOException {
    return request(uri.toString(), null, null, 0);
  }

  /**
   * POSTs body when there is one, else GETs. A header value is a String or a List of them (one
   * request header each); headers may be null; timeoutMs above 0 sets the connect and read timeouts.
   */
  public static Response request(String url, Map<String, ?> headers, byte[] body, int timeoutMs) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      if (timeoutMs > 0) {
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
      }
      if (headers != null) {
        for (Map.Entry<String, ?> entry : headers.entrySet()) {
          Object value = entry.getValue();
          for (Object v : value instanceof List ? (List<?>) value : Collections.singletonList(value)) {
            connection.addRequestProperty(entry.getKey(), String.valueOf(v));
          }
        }
      }
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body);
        }
      }
      int statusCode = connection.getResponseCode();
      InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
      byte[] responseBody = new byte[0];
      if (in != null) {
        try (InputStream stream = in) {
          responseBody = readAll(stream);
        }
      }
      return new Response(statusCode, connection.getHeaderFields(), responseBody);
    } finally {
      connection.disconnect();
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
