/*
 * Holds the server login and app password, stored as JSON by AccountStore.
 */
package frl.raymond.nijs

import kotlinx.serialization.Serializable

@Serializable
data class Account(
    val server: String,
    val loginName: String,
    val appPassword: String,
)
