/*
 * Renders the log entry at a given index as a LogRow and stores that row's root bounds in the
 * shared targets map under "log.timeline". Every row writes that one key, so it holds the
 * rectangle from whichever callback ran last.
 */
package com.landalin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import com.landalin.app.data.SortLogEntry

internal class SortLogItemContent(
    private val items: List<SortLogEntry>,
    private val targets: SnapshotStateMap<String, Rect>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws IndexOutOfBoundsException unless index comes from this same items list.
        val entry = items[index]

        LogRow(
            entry,
            Modifier.onGloballyPositioned { targets["log.timeline"] = it.boundsInRoot() }
        )
    }
}
