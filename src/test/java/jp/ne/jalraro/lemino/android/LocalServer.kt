package jp.ne.jalraro.lemino.android

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The tests' server on 127.0.0.1. A GET gives the class-path file of its path under [folder] (404 when there is none);
 * a POST is a licence server's: the next queued status (200 when none is queued) with "licence for <body>", or
 * "refused <body>" with any other status. Every request is recorded.
 */
class LocalServer(folder: String = "") {
    class Request(val uri: String, val headers: Headers, val body: String)

    val statuses = ConcurrentLinkedQueue<Int>()
    val requests = CopyOnWriteArrayList<Request>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = String(exchange.requestBody.readBytes())
            requests += Request(exchange.requestURI.toString(), exchange.requestHeaders, body)
            val status = if (exchange.requestMethod == "POST") statuses.poll() ?: 200 else null
            val reply = when (status) {
                null -> LocalServer::class.java.getResourceAsStream(folder + exchange.requestURI.path)?.use { it.readBytes() }
                200 -> "licence for $body".toByteArray()
                else -> "refused $body".toByteArray()
            }
            exchange.sendResponseHeaders(status ?: if (reply == null) 404 else 200, reply?.size?.toLong() ?: -1)
            reply?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}
