/*
 * Stand-in for a Nextcloud server with the News app, which can't be had here. It serves, over
 * loopback HTTP on a port chosen at run time, only the routes the app calls: Login Flow v2 (its
 * "browser" page approves the pending login when visited), the OCS app-password revoke, and the
 * News API v1-3. Folders, feeds and items are kept in memory as the caller adds them.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class StandInNextcloud(private val loginName: String = "reader") : AutoCloseable {

    @Serializable data class Folder(val id: Long, val name: String)

    @Serializable data class Feed(val id: Long, val title: String, val folderId: Long?, val link: String?)

    @Serializable data class Item(
        val id: Long,
        val feedId: Long,
        val title: String?,
        val url: String?,
        val author: String?,
        val pubDate: Long?,
        val body: String?,
        var unread: Boolean,
        var starred: Boolean,
    )

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    /** False answers every News route with 404, as a server without the News app does. */
    @Volatile var newsInstalled = true

    private val folders = mutableListOf<Folder>()
    private val feeds = mutableListOf<Feed>()
    private val items = mutableListOf<Item>()
    private var nextId = 1L
    /** Login tokens, each with its app password once the login page was visited. */
    private val logins = mutableMapOf<String, String?>()
    private val passwords = mutableSetOf<String>()
    private val json = Json { encodeDefaults = true }

    init {
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
    }

    @Synchronized fun addFolder(name: String): Long = nextId++.also { folders += Folder(it, name) }

    @Synchronized fun addFeed(title: String, folderId: Long? = null, link: String? = null): Long =
        nextId++.also { feeds += Feed(it, title, folderId, link) }

    @Synchronized fun addItem(
        feedId: Long,
        title: String?,
        body: String? = null,
        pubDate: Long? = null,
        url: String? = null,
        author: String? = null,
        unread: Boolean = true,
        starred: Boolean = false,
    ): Long = nextId++.also { items += Item(it, feedId, title, url, author, pubDate, body, unread, starred) }

    /** A copy of the item as the server holds it now. */
    @Synchronized fun item(id: Long): Item? = items.find { it.id == id }?.copy()

    override fun close() = http.stop(0)

    @Synchronized private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        when {
            method == "POST" && path == "/index.php/login/v2" -> startLogin(ex)
            method == "GET" && path.startsWith("/index.php/login/v2/flow/") -> approve(ex, path.substringAfterLast('/'))
            method == "POST" && path == "/index.php/login/v2/poll" -> poll(ex)
            method == "DELETE" && path == "/ocs/v2.php/core/apppassword" -> revoke(ex)
            path.startsWith(NEWS) -> news(ex, method, path.removePrefix(NEWS))
            else -> reply(ex, 404, "")
        }
    }

    private fun startLogin(ex: HttpExchange) {
        val token = UUID.randomUUID().toString()
        logins[token] = null
        reply(ex, 200, buildJsonObject {
            putJsonObject("poll") {
                put("token", token)
                put("endpoint", "$url/index.php/login/v2/poll")
            }
            put("login", "$url/index.php/login/v2/flow/$token")
        }.toString())
    }

    /** The "browser" page: visiting it approves the login and issues an app password. */
    private fun approve(ex: HttpExchange, token: String) {
        if (token !in logins) return reply(ex, 404, "No such login")
        logins[token] = UUID.randomUUID().toString().also { passwords += it }
        reply(ex, 200, "<html><body>Access granted</body></html>", "text/html")
    }

    /** 404 until approved; then the account, once. */
    private fun poll(ex: HttpExchange) {
        val token = form(body(ex))["token"]
        val password = logins[token] ?: return reply(ex, 404, "[]")
        logins.remove(token)
        reply(ex, 200, buildJsonObject {
            put("server", url)
            put("loginName", loginName)
            put("appPassword", password)
        }.toString())
    }

    private fun revoke(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("OCS-APIRequest") != "true") return reply(ex, 412, "")
        val password = password(ex) ?: return reply(ex, 401, "")
        passwords -= password
        reply(ex, 200, """{"ocs":{"meta":{"status":"ok","statuscode":200},"data":[]}}""")
    }

    private fun news(ex: HttpExchange, method: String, route: String) {
        if (!newsInstalled) return reply(ex, 404, "")
        if (password(ex) == null) return reply(ex, 401, "")
        val parts = route.trim('/').split('/')
        val id = parts.getOrNull(1)?.toLongOrNull()
        when {
            method == "GET" && route == "/folders" -> reply(ex, 200, list("folders", folders))
            method == "GET" && route == "/feeds" -> feeds(ex)
            method == "GET" && route == "/items" -> items(ex, form(ex.requestURI.rawQuery))
            method != "POST" -> reply(ex, 404, "")
            route == "/items/read" -> markRead(ex) { true }
            parts.size == 3 && parts[0] == "feeds" && parts[2] == "read" -> markRead(ex) { it.feedId == id }
            parts.size == 3 && parts[0] == "folders" && parts[2] == "read" -> markRead(ex) { folderOf(it) == id }
            parts.size == 3 && parts[0] == "items" -> change(ex, items.find { it.id == id }, parts[2])
            else -> reply(ex, 404, "")
        }
    }

    private fun feeds(ex: HttpExchange) {
        val withCounts = feeds.map { feed ->
            val unread = items.count { it.feedId == feed.id && it.unread }
            JsonObject(json.encodeToJsonElement(feed).jsonObject + ("unreadCount" to JsonPrimitive(unread)))
        }
        reply(ex, 200, buildJsonObject {
            put("feeds", JsonArray(withCounts))
            put("starredCount", items.count { it.starred })
        }.toString())
    }

    /** type 0 feed, 1 folder, 2 starred, 3 all; offset keeps lower ids; batchSize -1 is all. */
    private fun items(ex: HttpExchange, query: Map<String, String>) {
        val type = query["type"]?.toInt() ?: 3
        val id = query["id"]?.toLong() ?: 0
        val getRead = query["getRead"] != "false"
        val offset = query["offset"]?.toLong() ?: 0
        val batchSize = query["batchSize"]?.toInt() ?: -1
        val chosen = items
            .filter {
                when (type) {
                    0 -> it.feedId == id
                    1 -> folderOf(it) == id
                    2 -> it.starred
                    else -> true
                }
            }
            .filter { (getRead || it.unread) && (offset <= 0 || it.id < offset) }
            .sortedByDescending { it.id }
        reply(ex, 200, list("items", if (batchSize < 0) chosen else chosen.take(batchSize)))
    }

    private fun markRead(ex: HttpExchange, within: (Item) -> Boolean) {
        val newest = Json.parseToJsonElement(body(ex)).jsonObject["newestItemId"]!!.jsonPrimitive.long
        items.filter { within(it) && it.id <= newest }.forEach { it.unread = false }
        reply(ex, 200, "")
    }

    private fun change(ex: HttpExchange, item: Item?, action: String) {
        when {
            item == null -> return reply(ex, 404, "")
            action == "read" -> item.unread = false
            action == "unread" -> item.unread = true
            action == "star" -> item.starred = true
            action == "unstar" -> item.starred = false
            else -> return reply(ex, 404, "")
        }
        reply(ex, 200, "")
    }

    private fun folderOf(item: Item): Long? = feeds.find { it.id == item.feedId }?.folderId

    /** The app password of a valid Basic login, or null. */
    private fun password(ex: HttpExchange): String? {
        val header = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ") ?: return null
        val pair = runCatching { String(Base64.getDecoder().decode(header)) }.getOrNull() ?: return null
        val (name, password) = pair.split(':', limit = 2) + ""
        return password.takeIf { name == loginName && it in passwords }
    }

    private inline fun <reified T> list(key: String, values: List<T>): String =
        buildJsonObject { put(key, json.encodeToJsonElement(values)) }.toString()

    private fun body(ex: HttpExchange): String = ex.requestBody.readBytes().decodeToString()

    private fun form(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun reply(ex: HttpExchange, code: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val NEWS = "/index.php/apps/news/api/v1-3"
    }
}
