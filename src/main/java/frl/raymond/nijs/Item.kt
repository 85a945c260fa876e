/*
 * Serializable feed item; decoding needs only id and feedId, and absent fields default, so items
 * start unread and unstarred.
 */
package frl.raymond.nijs

import kotlinx.serialization.Serializable

@Serializable
data class Item(
    val id: Long,
    val feedId: Long,
    val title: String? = null,
    val url: String? = null,
    val author: String? = null,
    val pubDate: Long? = null,
    val body: String? = null,
    val unread: Boolean = true,
    val starred: Boolean = false
)
