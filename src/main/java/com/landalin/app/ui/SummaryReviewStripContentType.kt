package com.landalin.app.ui

// Strip items carry no content type; the item is still read for its index.
private class SummaryReviewStripContentType<T>(
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read throws for an out-of-range index, the same as the key lookup.
        items[index]

        return null
    }
}
