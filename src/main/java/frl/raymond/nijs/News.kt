package frl.raymond.nijs

import java.util.Base64
import kotlinx.serialization.json.Json

val json = Json { ignoreUnknownKeys = true }

/** Query string for /items, enough to page through a list as a user scrolls. */
fun itemsQuery(source: Source, batchSize: Int, before: Long?): String {
    val (type, id) = when (source) {
        is Source.Feed -> 0 to source.id
        is Source.Folder -> 1 to source.id
        Source.Starred -> 2 to 0L
        Source.AllUnread, Source.All -> 3 to 0L
    }
    val getRead = source == Source.Starred || source == Source.All
    val offset = before?.let { "&offset=$it" } ?: ""
    return "type=$type&id=$id&getRead=$getRead&batchSize=$batchSize$offset"
}

/**
 * Sorts items newest-published first.
 *
 * A pubDate strictly after [now] is pushed below every entry that is already published; those
 * future entries follow in ascending pubDate order. Items with no date at all sort below the
 * dated, already-published ones, with ties broken by descending id.
 */
fun newestFirst(items: List<Item>, now: Long = System.currentTimeMillis() / 1000): List<Item> {
    val (future, past) = items.partition { (it.pubDate ?: 0) > now }
    val descending = compareByDescending<Item> { it.pubDate ?: Long.MIN_VALUE }
        .thenByDescending { it.id }
    return past.sortedWith(descending) + future.sortedBy { it.pubDate }
}

/** A plain-text lead of [html], capped at [max] characters. */
fun excerpt(html: String?, max: Int = 200): String {
    if (html == null) return ""
    val text = html
        .replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), " ")
        .replace(Regex("<[^>]*>"), " ")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&apos;", "'")
        .replace(Regex("&#(x[0-9a-fA-F]+|[0-9]+);")) { m ->
            val code = m.groupValues[1]
            val codePoint = if (code.startsWith("x")) code.drop(1).toIntOrNull(16)
                else code.toIntOrNull()
            if (codePoint == null || !Character.isValidCodePoint(codePoint)) m.value
            else String(Character.toChars(codePoint))
        }
        .replace(Regex("\\s+"), " ")
        .trim()
    return if (text.length <= max) text else text.take(max).substringBeforeLast(' ') + "…"
}

fun basicAuth(account: Account): String {
    val token = Base64.getEncoder().encodeToString(
        "${account.loginName}:${account.appPassword}".toByteArray()
    )
    return "Basic $token"
}
