/*
 * Serializable record of one quote's text with its item, feed, link details and save time.
 */
package frl.raymond.nijs

import kotlinx.serialization.Serializable

@Serializable
data class Quote(
    val itemId: Long,
    val feedId: Long,
    val title: String,
    val url: String?,
    val author: String?,
    val feedTitle: String,
    val siteLink: String?,
    val text: String,
    val savedAt: Long,
)
