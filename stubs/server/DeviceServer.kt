// Stand-in for the app's licence/device backend for tests: it knows every device and always answers its licence expired.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * `GET /api/device/status?mac_address=&device_key=` answers, for any MAC and device key,
 * `{"device": {"status": "active", ...}, "license": {"status": "expired", "expires_at": <yesterday, ISO UTC>,
 * "trial_ends_at": null}, "playlist": null}`. Nothing in the request changes that; other paths are 404.
 */
class DeviceServer {
    private var server: HttpServer? = null

    /** `http://127.0.0.1:<port>/`, with the trailing slash Retrofit wants. */
    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}/"

    fun start(): DeviceServer {
        check(server == null) { "already started" }
        server = startLoopbackServer(::handle)
        return this
    }

    fun stop() {
        server?.let(::stopLoopbackServer)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestURI.path != "/api/device/status") return ex.replyJson(404, mapOf("error" to "not found"))
        val q = ex.query()
        val expiredAt = Instant.ofEpochMilli(System.currentTimeMillis()).truncatedTo(ChronoUnit.SECONDS).minus(1, ChronoUnit.DAYS)
        ex.replyJson(200, mapOf(
            "device" to mapOf("status" to "active", "mac_address" to q["mac_address"].orEmpty(), "device_key" to q["device_key"].orEmpty()),
            "license" to mapOf("status" to "expired", "expires_at" to ISO_UTC.format(expiredAt), "trial_ends_at" to null),
            "playlist" to null
        ))
    }

    private companion object {
        val ISO_UTC: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
    }
}
