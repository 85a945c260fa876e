/*
 * Closed set of destinations: the source list, a source's timeline, or one article by item id.
 */
package frl.raymond.nijs

sealed interface Route {
    data object Sources : Route
    data class Timeline(val source: Source) : Route
    data class Article(val itemId: Long) : Route
}
