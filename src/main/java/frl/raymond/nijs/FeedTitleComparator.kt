/*
 * Orders feeds by title, ignoring case, by comparing the lowercased titles.
 */
package frl.raymond.nijs

class FeedTitleComparator : Comparator<Feed> {
  override fun compare(first: Feed, second: Feed): Int {
    return compareValues(first.title.lowercase(), second.title.lowercase())
  }
}
