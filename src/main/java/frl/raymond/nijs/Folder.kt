/*
 * Serialisable folder made of an id and a display name.
 */
package frl.raymond.nijs

import kotlinx.serialization.Serializable

@Serializable
data class Folder(val id: Long, val name: String)
