/*
 * Orders folders by name, ignoring case, by comparing the lowercased names.
 */
package frl.raymond.nijs

class FolderNameComparator : Comparator<Folder> {
  override fun compare(first: Folder, second: Folder): Int {
    return compareValues(first.name.lowercase(), second.name.lowercase())
  }
}
