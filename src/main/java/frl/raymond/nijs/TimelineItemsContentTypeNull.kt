/*
 * Content-type function that gives every item the same null type.
 */
package frl.raymond.nijs

object TimelineItemsContentTypeNull : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? {
    return null
  }
}
