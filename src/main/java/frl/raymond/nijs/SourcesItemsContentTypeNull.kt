/*
 * Content-type function that gives every item the same null type.
 */
package frl.raymond.nijs

object SourcesItemsContentTypeNull : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? {
    return null
  }
}
