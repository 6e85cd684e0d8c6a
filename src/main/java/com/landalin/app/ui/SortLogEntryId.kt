/*
 * Returns a log entry's id string; as an object, one instance is shared.
 */
package com.landalin.app.ui

import com.landalin.app.data.SortLogEntry

internal object SortLogEntryId : (SortLogEntry) -> String {
    override fun invoke(entry: SortLogEntry): String =
        entry.id
}
