// Stand-in Xtream Codes panel for tests: serves stubs/server/catalogue.json as player_api.php, get.php (M3U), xmltv.php and tiny clips.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * A small working Xtream Codes panel on 127.0.0.1 at a free port, for one account ([username], [password]).
 *
 * URL forms (relative to [baseUrl]):
 * - `/player_api.php?username=&password=[&action=...]`: no action gives the account; actions are
 *   get_live_categories, get_vod_categories, get_series_categories, get_live_streams, get_vod_streams,
 *   get_series (these three honour `category_id`), get_vod_info (`vod_id`), get_series_info (`series_id`).
 * - `/get.php?username=&password=[&type=m3u_plus]` and the plain `/playlist/<u>/<p>.m3u`: the catalogue as M3U.
 * - `/xmltv.php?username=&password=`: the guide, times relative to now.
 * - `/live|movie|series/<u>/<p>/<id>.<ext>`: a 2 s clip, MP4 for `.mp4`, MPEG-TS for any other extension.
 * Other query parameters (`mac`, `format`, `output`...) are ignored.
 *
 * Credentials rule: with a wrong username or password, every player_api.php call (whatever the action)
 * answers 200 `{"user_info":{"auth":0,...}}`, as panels do, so list calls get an object, not a list;
 * get.php, the .m3u path, xmltv.php and media answer 401. Unknown vod_id, series_id or media id: 404.
 *
 * XMLTV times are written in the JVM's default zone with that zone's offset: the app keeps the 14 digits,
 * drops the offset and reads them in the default zone, so its "now" falls inside each channel's first programme.
 *
 * The clips were made once with ffmpeg 5.1 (lavfi testsrc2 160x90 + sine, libx264 baseline, AAC mono):
 * `clip.ts` (10 fps, crf 35, 32k, 2 s) with `-f mpegts`; `clip.mp4` (2 fps, crf 40, 8k, 30 s, long enough
 * for the player's resume offer) with `-movflags +faststart`.
 */
class XtreamPanelServer(
    val username: String = "user",
    val password: String = "pass",
    private val dataDir: File = File("stubs/server")
) {
    private val catalogue: Catalogue = Gson().fromJson(File(dataDir, "catalogue.json").readText(), Catalogue::class.java)
    private val clipMp4 = File(dataDir, "clip.mp4").readBytes()
    private val clipTs = File(dataDir, "clip.ts").readBytes()
    private var server: HttpServer? = null
    private var startedAt = 0L

    /** `http://127.0.0.1:<port>`, without a trailing slash. */
    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    fun start(): XtreamPanelServer {
        check(server == null) { "already started" }
        startedAt = System.currentTimeMillis() / 1000
        server = startLoopbackServer(::handle)
        return this
    }

    fun stop() {
        server?.let(::stopLoopbackServer)
        server = null
    }

    private fun authorised(user: String?, pass: String?) = user == username && pass == password

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = ex.query()
        val playlistPath = PLAYLIST_PATH.matchEntire(path)?.groupValues
        val mediaPath = MEDIA_PATH.matchEntire(path)?.groupValues
        val (user, pass) = when {
            playlistPath != null -> playlistPath[1] to playlistPath[2]
            mediaPath != null -> mediaPath[2] to mediaPath[3]
            else -> q["username"] to q["password"]
        }
        when {
            path == "/player_api.php" -> playerApi(ex, q, authorised(user, pass))
            playlistPath == null && mediaPath == null && path != "/get.php" && path != "/xmltv.php" ->
                ex.replyText(404, "text/plain", "not found")
            !authorised(user, pass) -> ex.replyText(401, "text/plain", "unauthorised")
            path == "/xmltv.php" -> ex.replyText(200, "application/xml", xmltv())
            mediaPath != null -> media(ex, kind = mediaPath[1], id = mediaPath[4], ext = mediaPath[5])
            else -> ex.replyText(200, "audio/x-mpegurl", m3u())
        }
    }

    // ── player_api.php ─────────────────────────────────────────────────────

    private fun playerApi(ex: HttpExchange, q: Map<String, String>, authorised: Boolean) {
        if (!authorised) {
            return ex.replyJson(200, mapOf("user_info" to mapOf(
                "username" to q["username"].orEmpty(), "password" to q["password"].orEmpty(),
                "message" to "Invalid username or password", "auth" to 0
            )))
        }
        val categoryId = q["category_id"]?.takeIf { it.isNotEmpty() }
        fun <T> List<T>.inCategory(of: (T) -> String) = withIndex().filter { categoryId == null || of(it.value) == categoryId }
        when (q["action"]) {
            null, "" -> ex.replyJson(200, account())
            "get_live_categories" -> ex.replyJson(200, categories(catalogue.liveCategories))
            "get_vod_categories" -> ex.replyJson(200, categories(catalogue.vodCategories))
            "get_series_categories" -> ex.replyJson(200, categories(catalogue.seriesCategories))
            "get_live_streams" -> ex.replyJson(200, catalogue.live.inCategory { it.categoryId }.map { (i, c) ->
                mapOf(
                    "num" to i + 1, "name" to c.name, "stream_type" to "live", "stream_id" to c.id, "stream_icon" to "",
                    "epg_channel_id" to c.epgId, "category_id" to c.categoryId,
                    "tv_archive" to (if (c.archiveDays > 0) 1 else 0), "tv_archive_duration" to c.archiveDays
                )
            })
            "get_vod_streams" -> ex.replyJson(200, catalogue.movies.inCategory { it.categoryId }.map { (i, m) ->
                mapOf(
                    "num" to i + 1, "name" to m.name, "stream_type" to "movie", "stream_id" to m.id, "stream_icon" to "",
                    "rating" to m.rating, "rating_5based" to fiveBased(m.rating), "added" to m.added,
                    "category_id" to m.categoryId, "container_extension" to "mp4"
                )
            })
            "get_series" -> ex.replyJson(200, catalogue.series.inCategory { it.categoryId }.map { (i, s) ->
                mapOf("num" to i + 1, "series_id" to s.id) + showInfo(s)
            })
            "get_vod_info" -> {
                val m = catalogue.movies.find { it.id.toString() == q["vod_id"] }
                    ?: return ex.replyJson(404, mapOf("error" to "unknown vod_id"))
                ex.replyJson(200, mapOf(
                    "info" to mapOf(
                        "name" to m.name, "plot" to m.plot, "genre" to m.genre, "cover" to "", "movie_image" to "",
                        "backdrop_path" to emptyList<String>(), "rating" to m.rating, "rating_5based" to fiveBased(m.rating),
                        "releaseDate" to m.releaseDate, "duration" to hms(m.minutes), "duration_secs" to m.minutes * 60
                    ),
                    "movie_data" to mapOf(
                        "stream_id" to m.id, "name" to m.name, "added" to m.added,
                        "category_id" to m.categoryId, "container_extension" to "mp4"
                    )
                ))
            }
            "get_series_info" -> {
                val s = catalogue.series.find { it.id.toString() == q["series_id"] }
                    ?: return ex.replyJson(404, mapOf("error" to "unknown series_id"))
                val episodes = s.seasons.withIndex().associate { (si, season) ->
                    "${si + 1}" to season.mapIndexed { ei, e ->
                        mapOf(
                            "id" to e.id.toString(), "episode_num" to ei + 1, "season_number" to si + 1, "title" to e.title,
                            "container_extension" to "mp4",
                            "info" to mapOf("movie_image" to "", "plot" to e.plot, "duration" to hms(e.minutes), "duration_secs" to e.minutes * 60)
                        )
                    }
                }
                ex.replyJson(200, mapOf("info" to showInfo(s), "episodes" to episodes))
            }
            else -> ex.replyJson(400, mapOf("error" to "unknown action ${q["action"]}"))
        }
    }

    private fun account() = mapOf(
        "user_info" to mapOf(
            "username" to username, "password" to password, "message" to "Welcome, $username", "auth" to 1,
            "status" to "Active", "exp_date" to (startedAt + 365L * DAY).toString(), "is_trial" to "0",
            "active_cons" to "0", "created_at" to (startedAt - 30L * DAY).toString(), "max_connections" to "2",
            "allowed_output_formats" to listOf("m3u8", "ts")
        ),
        "server_info" to mapOf(
            "url" to "127.0.0.1", "port" to checkNotNull(server).address.port.toString(),
            "server_protocol" to "http", "timezone" to ZoneId.systemDefault().id,
            "timestamp_now" to System.currentTimeMillis() / 1000
        )
    )

    private fun categories(list: List<Category>) =
        list.map { mapOf("category_id" to it.id, "category_name" to it.name, "parent_id" to 0) }

    private fun showInfo(s: Show) = mapOf(
        "name" to s.name, "cover" to "", "plot" to s.plot, "genre" to s.genre,
        "rating" to s.rating, "rating_5based" to fiveBased(s.rating), "category_id" to s.categoryId
    )

    // ── get.php / xmltv.php ───────────────────────────────────────────────

    /** Live entries under /live/, movies under /movie/, one entry per episode ("Name S01E02") under /series/. */
    private fun m3u(): String = buildString {
        fun entry(tvgId: String, name: String, group: String, url: String) {
            append("#EXTINF:-1 tvg-id=\"$tvgId\" tvg-name=\"$name\" tvg-logo=\"\" group-title=\"$group\",$name\n$url\n")
        }
        fun url(kind: String, id: Int, ext: String) = "$baseUrl/$kind/$username/$password/$id.$ext"
        append("#EXTM3U\n")
        val liveGroups = catalogue.liveCategories.associate { it.id to it.name }
        catalogue.live.forEach { entry(it.epgId, it.name, liveGroups[it.categoryId].orEmpty(), url("live", it.id, "ts")) }
        val vodGroups = catalogue.vodCategories.associate { it.id to it.name }
        catalogue.movies.forEach { entry("", it.name, vodGroups[it.categoryId].orEmpty(), url("movie", it.id, "mp4")) }
        val seriesGroups = catalogue.seriesCategories.associate { it.id to it.name }
        for (s in catalogue.series) {
            s.seasons.forEachIndexed { si, season ->
                season.forEachIndexed { ei, e ->
                    val name = String.format(Locale.ROOT, "%s S%02dE%02d", s.name, si + 1, ei + 1)
                    entry("", name, seriesGroups[s.categoryId].orEmpty(), url("series", e.id, "mp4"))
                }
            }
        }
    }

    /** Per channel, programme i runs one hour from (now - 30 min + i h), so the first one is on now. */
    private fun xmltv(): String = buildString {
        val zone = ZoneId.systemDefault()
        // Programmes are laid out from the current time and the catalogue's titles, not taken from
        // any guide source as on a real panel, so each channel's first programme is on air
        // whenever the guide is fetched.
        val first = Instant.ofEpochMilli(System.currentTimeMillis()).truncatedTo(ChronoUnit.MINUTES).minus(30, ChronoUnit.MINUTES)
        fun time(at: Instant) = XMLTV_TIME.format(at.atZone(zone))
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"youdex-stubs\">\n")
        catalogue.live.forEach {
            append("  <channel id=\"${xml(it.epgId)}\"><display-name>${xml(it.name)}</display-name></channel>\n")
        }
        for (c in catalogue.live) {
            c.programmes.forEachIndexed { i, p ->
                val start = first.plus(i.toLong(), ChronoUnit.HOURS)
                append("  <programme start=\"${time(start)}\" stop=\"${time(start.plus(1, ChronoUnit.HOURS))}\" channel=\"${xml(c.epgId)}\">")
                append("<title>${xml(p.title)}</title><desc>${xml(p.desc)}</desc></programme>\n")
            }
        }
        append("</tv>\n")
    }

    // ── media ──────────────────────────────────────────────────────────────

    private fun media(ex: HttpExchange, kind: String, id: String, ext: String) {
        val known = when (kind) {
            "live" -> catalogue.live.any { it.id.toString() == id }
            "movie" -> catalogue.movies.any { it.id.toString() == id }
            else -> catalogue.series.any { s -> s.seasons.any { season -> season.any { it.id.toString() == id } } }
        }
        if (!known) return ex.replyText(404, "text/plain", "not found")
        // Every known id of a kind gets the same bundled clip, chosen only by the extension,
        // whereas a real Xtream Codes panel streams each channel's or title's own content.
        val (clip, type) = if (ext.equals("mp4", ignoreCase = true)) clipMp4 to "video/mp4" else clipTs to "video/mp2t"
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val range = ex.requestHeaders.getFirst("Range")?.let { RANGE.matchEntire(it.trim()) }
            ?: return ex.reply(200, type, clip)
        val (from, to) = range.destructured
        val first = if (from.isEmpty()) maxOf(0, clip.size - (to.toIntOrNull() ?: 0)) else from.toIntOrNull() ?: clip.size
        val last = if (from.isEmpty()) clip.size - 1 else minOf(to.toIntOrNull() ?: clip.size, clip.size - 1)
        if (first > last) {
            ex.responseHeaders.set("Content-Range", "bytes */${clip.size}")
            return ex.reply(416, type, ByteArray(0))
        }
        ex.responseHeaders.set("Content-Range", "bytes $first-$last/${clip.size}")
        ex.reply(206, type, clip.copyOfRange(first, last + 1))
    }

    private companion object {
        const val DAY = 86_400L
        val PLAYLIST_PATH = Regex("""/playlist/([^/]+)/([^/]+)\.m3u""")
        val MEDIA_PATH = Regex("""/(live|movie|series)/([^/]+)/([^/]+)/(\d+)\.(\w+)""")
        val RANGE = Regex("""bytes=(\d*)-(\d*)""")
        val XMLTV_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z", Locale.ROOT)

        /** "7.4" on the 10-point scale gives 3.7. */
        fun fiveBased(rating: String) = Math.round((rating.toDoubleOrNull() ?: 0.0) * 5) / 10.0

        fun hms(minutes: Int) = String.format(Locale.ROOT, "%02d:%02d:00", minutes / 60, minutes % 60)

        fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }

    // The catalogue file's shape (Gson fills these by field name).
    private class Category(val id: String, val name: String)
    private class Programme(val title: String, val desc: String)
    private class LiveChannel(
        val id: Int, val name: String, val categoryId: String, val epgId: String, val archiveDays: Int,
        val programmes: List<Programme>
    )
    private class Movie(
        val id: Int, val name: String, val categoryId: String, val rating: String, val added: String,
        val releaseDate: String, val genre: String, val minutes: Int, val plot: String
    )
    private class EpisodeEntry(val id: Int, val title: String, val minutes: Int, val plot: String)
    private class Show(
        val id: Int, val name: String, val categoryId: String, val rating: String, val genre: String, val plot: String,
        val seasons: List<List<EpisodeEntry>>
    )
    private class Catalogue(
        val liveCategories: List<Category>, val live: List<LiveChannel>,
        val vodCategories: List<Category>, val movies: List<Movie>,
        val seriesCategories: List<Category>, val series: List<Show>
    )
}
