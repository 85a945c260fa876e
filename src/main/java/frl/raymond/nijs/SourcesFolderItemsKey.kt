/*
 * Turns a per-item key function into an index-based one by looking the item up in items.
 */
package frl.raymond.nijs

class SourcesFolderItemsKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
