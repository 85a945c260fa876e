/*
 * Lazy-list item content that draws the item at a given index with ItemRow and the shared model.
 */
package frl.raymond.nijs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TimelineItemRow(
  private val items: List<Item>,
  private val model: ReaderModel,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Index must be valid for items, or the lookup throws.
    ItemRow(model, items[index])
  }
}
