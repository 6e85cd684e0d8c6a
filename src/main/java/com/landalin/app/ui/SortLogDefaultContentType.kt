package com.landalin.app.ui

import com.landalin.app.data.SortLogEntry

// Default content type for log items: every entry has none.
internal object SortLogDefaultContentType : (SortLogEntry) -> Any? {
    /**
     * Null puts every log entry into one shared reuse pool.
     */
    override fun invoke(entry: SortLogEntry): Any? = null
}
