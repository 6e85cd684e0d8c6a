/*
 * Binds a fixed index to onSelect, giving a callback that takes no arguments.
 */
package com.landalin.app.ui

private class SummaryReviewSelectAction(
    private val onSelect: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() =
        onSelect(index)
}
