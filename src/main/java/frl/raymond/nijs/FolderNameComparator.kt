package frl.raymond.nijs

class FolderNameComparator : Comparator<Folder> {
  override fun compare(first: Folder, second: Folder): Int {
    // Lowercasing makes the order case-insensitive: "apple" sorts before "Banana", and names
    // differing only in case compare as 0.
    val key1 = first.name.lowercase()
    val key2 = second.name.lowercase()
    return compareValues(key1, key2)
  }
}
