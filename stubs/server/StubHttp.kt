// Shared HTTP plumbing of the stand-in servers in stubs/server: a loopback HttpServer, query parsing, replies.
package stubs

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Nulls are written, so a stand-in can answer `"playlist": null`. */
internal val stubGson = GsonBuilder().serializeNulls().create()

/** Starts an HttpServer on 127.0.0.1 at a free port; every path goes to [handler]; an exception becomes a 500. */
internal fun startLoopbackServer(handler: (HttpExchange) -> Unit): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
    server.createContext("/") { exchange ->
        try {
            handler(exchange)
        } catch (e: Exception) {
            runCatching { exchange.replyText(500, "text/plain", "error: ${e.message}") }
        } finally {
            exchange.close()
        }
    }
    server.start()
    return server
}

internal fun stopLoopbackServer(server: HttpServer) {
    server.stop(0)
    (server.executor as? ExecutorService)?.shutdownNow()
}

/** Decoded query parameters; the first value of a repeated name wins. */
internal fun HttpExchange.query(): Map<String, String> {
    val params = LinkedHashMap<String, String>()
    for (pair in requestURI.rawQuery.orEmpty().split('&')) {
        if (pair.isEmpty()) continue
        val name = URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8)
        val value = if ('=' in pair) URLDecoder.decode(pair.substringAfter('='), Charsets.UTF_8) else ""
        params.putIfAbsent(name, value)
    }
    return params
}

internal fun HttpExchange.reply(status: Int, contentType: String, body: ByteArray) {
    responseHeaders.set("Content-Type", contentType)
    if (requestMethod == "HEAD" || body.isEmpty()) {
        if (requestMethod == "HEAD") responseHeaders.set("Content-Length", body.size.toString())
        sendResponseHeaders(status, -1)
    } else {
        sendResponseHeaders(status, body.size.toLong())
        responseBody.write(body)
    }
}

internal fun HttpExchange.replyText(status: Int, contentType: String, text: String) =
    reply(status, "$contentType; charset=utf-8", text.toByteArray(Charsets.UTF_8))

internal fun HttpExchange.replyJson(status: Int, value: Any?) =
    replyText(status, "application/json", stubGson.toJson(value))
