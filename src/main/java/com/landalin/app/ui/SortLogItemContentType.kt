/*
 * Adapts an entry-based content-type function into an index-based one by reading items[index].
 */
package com.landalin.app.ui

import com.landalin.app.data.SortLogEntry

internal class SortLogItemContentType(
    private val contentType: (SortLogEntry) -> Any?,
    private val items: List<SortLogEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
