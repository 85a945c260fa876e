package frl.raymond.nijs

import java.net.URI
import java.util.Base64

const val ARTICLE_FOLDER = "nijs"

/** Lower-case host without "www.", or null when it cannot be parsed or has no dot. */
fun domainOf(url: String?): String? =
    runCatching { URI(url!!.trim()).host }.getOrNull()
        ?.lowercase()?.removePrefix("www.")
        ?.takeIf { '.' in it }

/** Replaces characters not allowed in note names, collapses whitespace and caps the length at 120. */
fun safeNoteName(name: String): String {
    // For example, "a/b: c" becomes "a b c". The second trim drops a space left where take(120)
    // cut the name.
    return name.replace(Regex("[\\\\/:*?\"<>|#^\\[\\]]"), " ")
        .replace(Regex("\\s+"), " ").trim().take(120).trim()
}

/** The deep-link target for one item, carrying its URL Base64-encoded when known. */
fun hjirLink(itemId: Long, url: String?): String {
    val base = "hjir://nijs/item/$itemId"
    if (url == null) return base
    // URL-safe Base64 without padding keeps '+', '/' and '=' out of the query.
    val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(url.toByteArray())
    return "$base?u=$encoded"
}
