/*
 * Module-internal serializable wrapper holding the item list decoded from an items field.
 */
package frl.raymond.nijs

import kotlinx.serialization.Serializable

@Serializable
internal data class ItemsResponse(val items: List<Item>)
