/*
 * Holds one source's item list and loading and end flags as Compose state, so readers recompose on
 * change.
 */
package frl.raymond.nijs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class TimelineState(val source: Source) {
    val items = mutableStateListOf<Item>()
    var loading by mutableStateOf(false)
    var endReached by mutableStateOf(false)
}
