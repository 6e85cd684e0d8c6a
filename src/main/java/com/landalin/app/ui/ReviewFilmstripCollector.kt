/*
 * Forwards each Int emitted to this collector straight to onTap.
 */
package com.landalin.app.ui

import kotlinx.coroutines.flow.FlowCollector

private class ReviewFilmstripCollector(
    private val onTap: (Int) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = onTap(value)
}
