package frl.raymond.nijs

import kotlinx.serialization.Serializable

/**
 * A feed without a folder has folderId null; unreadCount is lowered and raised locally as
 * articles are read.
 */
@Serializable
data class Feed(
    val id: Long,
    val title: String,
    val folderId: Long? = null,
    val unreadCount: Int = 0,
    val link: String? = null
)
