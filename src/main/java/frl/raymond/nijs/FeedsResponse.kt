/*
 * Serialisable feed list, plus a starred count that defaults to zero.
 */
package frl.raymond.nijs

import kotlinx.serialization.Serializable

@Serializable
data class FeedsResponse(val feeds: List<Feed>, val starredCount: Int = 0)
