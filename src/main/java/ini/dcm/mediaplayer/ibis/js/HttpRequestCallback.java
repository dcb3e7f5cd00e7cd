/*
 * Carries out an HTTP request described by a script object. invoke reads the method, URL, async
 * flag, headers and body from the object and its first argument, sends them through a V8HttpClient
 * and registers that client with the script session. A RequestHandler keeps its own handle to the
 * request object. When the response arrives, it writes the status, body and error fields onto the
 * object, calls the object's __finish function, then closes the handle and unregisters the client.
 * Errors while sending are logged and rethrown; errors while delivering the response go to the
 * asynchronous error listener.
 */
package ini.dcm.mediaplayer.ibis.js;

import android.text.TextUtils;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ResultUndefined;
import com.eclipsesource.v8.V8Value;

import ini.dcm.mediaplayer.ibis.MediaLog;

class HttpRequestCallback implements JavaVoidCallback {

    private final ScriptEngine.ErrorListener asynchronousErrorCallback;

    private final ScriptSession session;

    public HttpRequestCallback(ScriptEngine.ErrorListener asynchronousErrorCallback, ScriptSession session) {
        this.asynchronousErrorCallback = asynchronousErrorCallback;
        this.session = session;
    }

    /** responseTypeが存在しないか不正な場合は"text"を返す */
    private static String getResponseType(V8Object request) {
        // A missing property throws V8ResultUndefined and leaves the default. Any other value,
        // such as "json" or "", is also reduced to "text".
        String result = "text";
        try {
            result = request.getString("responseType");
        } catch (V8ResultUndefined e) {}

        if (TextUtils.isEmpty(result) ||
                (!result.equals("arraybuffer") && !result.equals("text"))) {
            result = "text";
        }
        return result;
    }

    @Override
    public void invoke(final V8Object request, V8Array parameters) {
        RequestHandler handler = null;
        try {
	    String method = request.getString("method");
	    String url = request.getString("url");
            boolean async = request.getBoolean("async");

            handler = new RequestHandler(request);
            V8HttpClient httpClient = new V8HttpClient(handler);
            httpClient.open(method, url, async);

            // Each header is a two-element array of name and value. Every nested array handle is
            // closed after use.
            V8Array requestHeaders = request.getArray("requestHeaders");
            for (int i = 0; i < requestHeaders.length(); i++) {
                V8Array requestHeader = requestHeaders.getArray(i);
                httpClient.setRequestHeader(
                        requestHeader.getString(0),
                        requestHeader.getString(1));
                requestHeader.close();
            }
            requestHeaders.close();

            String requestXMLAsString = null;
            byte[] postData = null;
            // The body comes from the first argument. A string is sent as text and an array as its
            // bytes. Null, undefined or no argument means no body, and any other type is read with
            // getString.
            if (parameters.length() >= 1) {
                V8Array requestXML = null;
                switch (parameters.getType(0)) {
                    case V8Value.STRING:
                        requestXMLAsString = parameters.getString(0);
                        break;
                    case V8Value.V8_ARRAY:
                        requestXML = parameters.getArray(0);
                        postData = requestXML.getBytes(0, requestXML.length());
                        requestXML.close();
                        break;
                    case V8Value.NULL:
                    case V8Value.UNDEFINED:
                        break;
                    default:
                        requestXMLAsString = parameters.getString(0);
                }
            }
            String responseType = getResponseType(request);

            // Bytes take precedence over text; when there is neither, sendBytes gets null.
            if (postData != null) {
                httpClient.sendBytes(postData, responseType);
            } else if (requestXMLAsString != null) {
                httpClient.sendText(requestXMLAsString, responseType);
            } else {
                httpClient.sendBytes(null, responseType);
	    }
            // The client is registered only after sending has succeeded, so the catch below has
            // nothing to unregister and passes null.
            session.addHttpClient(httpClient);
        } catch (Exception e) {
            MediaLog.error("Neo.JSV8Session", "error in HTTP request: " + e, e);
            // Closes the twin handle; the exception is then rethrown.
            if (handler != null) {
                handler.releaseClient(null);
            }
            throw e;
        }
    }

    private class RequestHandler implements V8HttpClient.Listener {

        private final V8Object request;

        /**
         * twin gives a separate handle to the same object. This handler owns that handle and
         * closes it in onClosed or releaseClient.
         */
        RequestHandler(V8Object request) {
            // request could be released later.
            this.request = request.twin();
        }

        @Override
        public void onClosed(V8HttpClient client) {
            try {
                request.close();
            } catch (Throwable e) {
                MediaLog.warn("Neo.JSV8Session",
                        "HTTPRequest object release error: " + e);
            }
        }

        /**
         * All result fields are set on the object before __finish is called, so the script sees a
         * complete response when the function runs.
         */
        @Override
        public void onResponse(V8HttpClient client, V8HttpClient.Response r) {
            try {
                V8 runtime = request.getRuntime();

                request.add("status", r.status);
                request.add("__statusText", r.statusText);

                // The response type is read again from the object at response time, so it can
                // differ from the one used when sending.
                String responseType = getResponseType(request);
                if (responseType.equals("text")) {
                    request.add("response", (String)r.message);
                } else if (responseType.equals("arraybuffer")) {
                    // An arraybuffer body reaches the script as an array of numbers. Bytes are
                    // widened with their sign, so 0xFF becomes -1, and a null body becomes an
                    // empty array.
                    byte[] response = (byte[])r.message;
                    if (response == null) {
                        response = new byte[0];
                    }
                    V8Array jsonArrayResponse = new V8Array(runtime);
                    for (byte b : response) {
                        jsonArrayResponse.push((int)b);
                    }
                    request.add("response", jsonArrayResponse);
                    // Only the Java handle is closed; the array stays referenced by the response
                    // property.
                    jsonArrayResponse.close();
                } else {
                    MediaLog.warn("Neo.JSV8Session",
                            "undefined response type of HTTPRequest: " + responseType);
                    request.addUndefined("response");
                }

                request.add("__timedout", r.timeout);
                request.add("__errorCode", r.errorCode);
                request.add("__errorMessage", r.errorMessage);
                request.add("__aborted", r.aborted);
                request.executeVoidFunction("__finish", null);
            } catch (Exception e) {
                MediaLog.error("Neo.JSV8Session", "failed to invoke HTTPRequest.__finish", e);
                // Failures are reported to the listener rather than thrown, and the finally block
                // still releases the client.
                asynchronousErrorCallback.onAsynchronousError(e);
            } finally {
                releaseClient(client);
            } 
        }

        /**
         * Closes this handler's handle and, for a non-null client, removes that client from the
         * session. Any error is logged, not thrown.
         */
        public void releaseClient(V8HttpClient client) {
            try {
                request.close();
                if (client != null) {
                    session.removeHttpClient(client);
                }
            } catch (Throwable e) {
                MediaLog.warn("Neo.JSV8Session",
                        "HTTPRequest object release error: " + e);
            } 
        }
    }
}
