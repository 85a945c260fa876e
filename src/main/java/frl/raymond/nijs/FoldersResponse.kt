/*
 * Internal serialisable wrapper that holds only a list of folders.
 */
package frl.raymond.nijs

import kotlinx.serialization.Serializable

@Serializable
internal data class FoldersResponse(val folders: List<Folder>)
