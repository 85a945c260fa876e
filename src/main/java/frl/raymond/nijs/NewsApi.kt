package frl.raymond.nijs

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Thin client for the Nextcloud News REST API (v1-3). One instance per account; all calls are
 * blocking.
 */
class NewsApi(private val account: Account) {
    private val base = account.server.trimEnd('/') + "/index.php/apps/news/api/v1-3"

    fun folders(): List<Folder> = NewsJson.folders(request("GET", "/folders"))

    fun feeds(): FeedsResponse = NewsJson.feeds(request("GET", "/feeds"))

    fun items(source: Source, batchSize: Int = 40, before: Long? = null): List<Item> =
        NewsJson.items(request("GET", "/items?" + itemsQuery(source, batchSize, before)))

    /**
     * A single item by id, or null if the News API does not return it. Fetches a two-item
     * batch starting from the offset just past the id and picks the matching entry.
     */
    fun item(id: Long): Item? {
        val path = "/items?type=3&id=0&getRead=true&batchSize=2&offset=${1L + id}"
        return NewsJson.items(request("GET", path))
            .firstOrNull { it.id == id }
    }

    fun setRead(id: Long, read: Boolean) {
        request("POST", "/items/$id/${if (read) "read" else "unread"}")
    }

    fun setStarred(id: Long, starred: Boolean) {
        request("POST", "/items/$id/${if (starred) "star" else "unstar"}")
    }

    /** Marks everything up to [newestItemId] read within [source]. */
    fun markAllRead(source: Source, newestItemId: Long) {
        val path = when (source) {
            is Source.Feed -> "/feeds/${source.id}/read"
            is Source.Folder -> "/folders/${source.id}/read"
            Source.AllUnread, Source.All -> "/items/read"
            // Starred views are left untouched.
            Source.Starred -> return
        }
        request("POST", path, body = """{"newestItemId":$newestItemId}""")
    }

    private fun request(method: String, path: String, body: String? = null): String {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.setRequestProperty("Authorization", basicAuth(account))
            conn.setRequestProperty("Accept", "application/json")
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            when (val code = conn.responseCode) {
                HttpURLConnection.HTTP_OK -> return conn.inputStream.bufferedReader().readText()
                HttpURLConnection.HTTP_NOT_FOUND -> {
                    // A GET 404 is reported as the News app missing; any other 404 is a plain error.
                    if (method == "GET") throw NewsNotInstalled()
                    throw IOException("News API $path: not found")
                }
                else -> throw IOException("News API $path: HTTP $code")
            }
        } finally {
            conn.disconnect()
        }
    }
}
