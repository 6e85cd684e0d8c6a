/*
 * Turns an entry key selector into an index-based key lookup over items.
 */
package com.landalin.app.ui

import com.landalin.app.data.SortLogEntry

internal class SortLogItemKey(
    private val key: (SortLogEntry) -> Any,
    private val items: List<SortLogEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
