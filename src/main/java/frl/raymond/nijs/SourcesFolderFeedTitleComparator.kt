/*
 * Gives the same case-insensitive title order as FeedTitleComparator, by comparing lowercased feed
 * titles.
 */
package frl.raymond.nijs

class SourcesFolderFeedTitleComparator : Comparator<Feed> {
  override fun compare(first: Feed, second: Feed): Int {
    return compareValues(first.title.lowercase(), second.title.lowercase())
  }
}
