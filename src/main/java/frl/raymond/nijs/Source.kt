/*
 * Closed set of timeline sources: three fixed views, or one feed or one folder picked by id.
 */
package frl.raymond.nijs

sealed interface Source {
    data object All : Source
    data object AllUnread : Source
    data object Starred : Source
    data class Feed(val id: Long, val title: String) : Source
    data class Folder(val id: Long, val name: String) : Source
}
