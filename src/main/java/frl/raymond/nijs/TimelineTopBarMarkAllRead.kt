/*
 * No-argument callback that calls the model's markAllRead each time it is invoked.
 */
package frl.raymond.nijs

class TimelineTopBarMarkAllRead(
  private val model: ReaderModel,
) : () -> Unit {
  override fun invoke() {
    model.markAllRead()
  }
}
