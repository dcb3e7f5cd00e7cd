/*
 * Opens HTTP connections with fixed timeouts through one shared instance: 15 seconds to connect
 * and 10 seconds to read. Redirects are not followed, so a 3xx reply reaches the caller unchanged.
 */
package com.ixvano.android.openidconnectsdk.auth.connectivity;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Opens HttpURLConnections to the SDK's endpoints.
 */
public final class DefaultConnectionBuilder {

    public static final DefaultConnectionBuilder INSTANCE = new DefaultConnectionBuilder();

    private static final int CONNECTION_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(15);
    private static final int READ_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(10);

    private DefaultConnectionBuilder() {
    }

    public HttpURLConnection openConnection(Uri uri) throws IOException {
        if (uri == null) {
            throw new NullPointerException("url must not be null");
        }
        // The cast throws ClassCastException for a URI whose scheme opens something other than an
        // HTTP connection, such as file. A URI without a known scheme fails with
        // MalformedURLException.
        HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
        conn.setConnectTimeout(CONNECTION_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(false);
        return conn;
    }
}
