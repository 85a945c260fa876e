package frl.raymond.nijs

class FeedTitleComparator : Comparator<Feed> {
  override fun compare(first: Feed, second: Feed): Int {
    // Case-insensitive key: "apple" precedes "Banana"; "News" and "news" compare equal (0).
    val key1 = first.title.lowercase()
    val key2 = second.title.lowercase()
    return compareValues(key1, key2)
  }
}
