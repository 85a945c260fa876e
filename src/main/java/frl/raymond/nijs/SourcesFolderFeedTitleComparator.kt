package frl.raymond.nijs

class SourcesFolderFeedTitleComparator : Comparator<Feed> {
  override fun compare(first: Feed, second: Feed): Int {
    // Same lowercase key as FeedTitleComparator, so both orderings of feeds agree.
    val key1 = first.title.lowercase()
    val key2 = second.title.lowercase()
    return compareValues(key1, key2)
  }
}
