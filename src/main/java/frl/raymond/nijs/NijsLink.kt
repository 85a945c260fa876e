package frl.raymond.nijs

import java.util.Base64

/** An article link: an item id and an optional URL decoded from URL-safe Base64. */
data class NijsLink(val itemId: Long, val url: String?) {
    companion object {
        fun parse(scheme: String?, host: String?, path: String?, u: String?): NijsLink? {
            if (scheme != "hjir" || host != "nijs" || path == null) return null
            val parts = path.trim('/').split('/')
            if (parts.size != 2 || parts[0] != "item") return null
            val id = parts[1].toLongOrNull() ?: return null
            val url = u?.let {
                runCatching { String(Base64.getUrlDecoder().decode(it)) }.getOrNull()
            }
            return NijsLink(itemId = id, url = url)
        }
    }
}
