/*
 * Lazy-list item content that draws the feed at the given index as a SourceRow with the RSS icon,
 * bound to that feed's Source.
 */
package frl.raymond.nijs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SourcesFeedRowItem(
  private val items: List<Feed>,
  private val model: ReaderModel,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Throws if index is outside items, so the list's item count must match items.size.
    val feed = items[index]
    SourceRow(
      model = model,
      source = Source.Feed(feed.id, feed.title),
      title = feed.title,
      icon = R.drawable.ic_rss,
    )
  }
}
