package jp.ne.jalraro.lemino.android.d_account_connect

import android.net.Uri
import jp.ne.jalraro.lemino.android.TestCa
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

/**
 * Local stand-in for the d-account sign-in server on 127.0.0.1 (https, a test CA's site): /authorize signs the
 * user in at once and redirects to redirect_uri with a new code and the request's state, or with
 * error=invalid_scope when the scope lacks "openid".
 */
class SignInServer : AutoCloseable {
    private val ca = TestCa()
    val issuedCodes = mutableListOf<String>()
    private val server = ca.site { exchange ->
        val query = Uri.parse(exchange.requestURI.toString())
        val back = Uri.parse(query.getQueryParameter("redirect_uri")).buildUpon()
        if (query.getQueryParameter("scope")?.split(" ")?.contains("openid") == true) {
            back.appendQueryParameter("code", UUID.randomUUID().toString().also { issuedCodes.add(it) })
        } else {
            back.appendQueryParameter("error", "invalid_scope")
        }
        back.appendQueryParameter("state", query.getQueryParameter("state"))
        exchange.responseHeaders.add("Location", back.build().toString())
        exchange.sendResponseHeaders(302, -1)
        exchange.close()
    }

    val base get() = "https://127.0.0.1:${server.address.port}"

    /** What a browser that trusts this server does with [url]: the Location it is sent on to. */
    fun follow(url: String): String {
        val connection = URL(url).openConnection() as HttpsURLConnection
        connection.sslSocketFactory = ca.trusting.socketFactory
        connection.instanceFollowRedirects = false
        assert(connection.responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
        return connection.getHeaderField("Location")
    }

    override fun close() = ca.close()
}
