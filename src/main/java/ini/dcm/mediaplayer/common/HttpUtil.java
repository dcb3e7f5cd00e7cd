package ini.dcm.mediaplayer.common;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Reads the bytes behind a URI: a local file (readBytes) or an HTTP(S) GET (request), as
 * MediaPlayer loads side-loaded subtitles.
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
    HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
    try {
      int statusCode = connection.getResponseCode();
      InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
      byte[] body = new byte[0];
      if (in != null) {
        try (InputStream stream = in) {
          body = readAll(stream);
        }
      }
      return new Response(statusCode, connection.getHeaderFields(), body);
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
