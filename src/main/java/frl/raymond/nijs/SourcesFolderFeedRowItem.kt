package frl.raymond.nijs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SourcesFolderFeedRowItem(
  private val items: List<Feed>,
  private val model: ReaderModel,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Index must be valid for items. Same row as SourcesFeedRowItem, except that indent is set
    // to true.
    val feed = items[index]
    SourceRow(
      model = model,
      source = Source.Feed(feed.id, feed.title),
      title = feed.title,
      icon = R.drawable.ic_rss,
      indent = true,
    )
  }
}
