/*
 * Performs one HTTP exchange per send with HttpURLConnection, using the method, URL, mode and
 * headers set through open and setRequestHeader, and fills a Response with the status, the body or
 * the error details. An asynchronous request runs on a new thread and a synchronous one on the
 * calling thread. In both cases the result is posted to the handler of the thread that constructed
 * the client, so the listener sees it only after send has returned and only if close has not been
 * called. close marks the client closed, disconnects any live connection and tells the listener.
 */
package ini.dcm.mediaplayer.ibis.js;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The HTTP transport behind the scripts' HTTPRequest. It is created on the script thread, and
 * the listener is always called back there, after send() has returned, even for a synchronous
 * request.
 */
class V8HttpClient {
    /**
     * The limit applies to connecting and to each single read, so a slow transfer can take longer
     * than this in total.
     */
    private static final int TIMEOUT_MS = 10000;

    interface Listener {
        void onResponse(V8HttpClient client, Response response);
        void onClosed(V8HttpClient client);
    }

    /** What the script's request object receives; message is a String for "text", else bytes. */
    static class Response {
        int status;
        /**
         * Empty rather than null when the server sends no status message.
         */
        String statusText = "";
        Object message;
        boolean timeout;
        /**
         * execute sets -1 for I/O failures other than timeouts; the field stays 0 on success and
         * on a timeout.
         */
        int errorCode;
        String errorMessage = "";
        boolean aborted;
    }

    private final Listener listener;
    /**
     * This is bound to the looper of the constructing thread, which is where every response is
     * delivered.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    /**
     * Headers are sent in insertion order; setting the same name twice keeps only the last value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String method;
    private String url;
    private boolean async;
    /**
     * Volatile because close and the delivery check may run on a different thread from the
     * request.
     */
    private volatile boolean closed;
    private volatile HttpURLConnection connection;

    V8HttpClient(Listener listener) {
        this.listener = listener;
    }

    void open(String method, String url, boolean async) {
        this.method = method;
        this.url = url;
        this.async = async;
    }

    void setRequestHeader(String name, String value) {
        headers.put(name, value);
    }

    void sendText(String body, String responseType) {
        // The text body is sent as UTF-8 bytes.
        sendBytes(body.getBytes(StandardCharsets.UTF_8), responseType);
    }

    void sendBytes(final byte[] body, final String responseType) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                // A responseType of "text" yields a String message; any other value, null
                // included, yields a byte array.
                final Response response = execute(body, "text".equals(responseType));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // closed is checked at delivery time on the looper thread, so a response
                        // that finishes after close is dropped.
                        if (!closed) {
                            listener.onResponse(V8HttpClient.this, response);
                        }
                    }
                });
            }
        };
        // Each asynchronous send starts its own thread; a synchronous send blocks the caller until
        // execute finishes.
        if (async) {
            new Thread(request, "V8HttpClient").start();
        } else {
            request.run();
        }
    }

    /** Aborts a request still running; its response is then never delivered. */
    void close() {
        // closed is set before the disconnect, so the IOException this causes in execute records
        // aborted as true.
        closed = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
        // The listener is told synchronously, on the thread that called close.
        listener.onClosed(this);
    }

    private Response execute(byte[] body, boolean text) {
        Response response = new Response();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                c.setRequestProperty(header.getKey(), header.getValue());
            }
            // A null or empty body leaves doOutput off, so nothing is written.
            if (body != null && body.length > 0) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            response.status = c.getResponseCode();
            response.statusText = c.getResponseMessage() != null ? c.getResponseMessage() : "";
            // A status of 404 reads the error stream, which may be null and then gives an empty
            // body; a status of 200 reads the input stream.
            InputStream in = response.status >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] bytes = in != null ? readAll(in) : new byte[0];
            response.message = text ? new String(bytes, StandardCharsets.UTF_8) : bytes;
        } catch (SocketTimeoutException e) {
            response.timeout = true;
            response.errorMessage = e.toString();
        } catch (IOException e) {
            response.aborted = closed;
            response.errorCode = -1;
            response.errorMessage = e.toString();
        } finally {
            // The connection is disconnected on every path, whether the exchange succeeded or
            // failed.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }
        return response;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
