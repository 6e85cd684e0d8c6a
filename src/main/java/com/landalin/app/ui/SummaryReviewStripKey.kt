/*
 * Index-based key lookup that passes both the position and items[index] to key.
 */
package com.landalin.app.ui

private class SummaryReviewStripKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
