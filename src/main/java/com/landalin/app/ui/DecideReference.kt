/*
 * Adapts the view model's decide into a function taking one swipe action.
 */
package com.landalin.app.ui

import com.landalin.app.data.SwipeAction

private class DecideReference(private val viewModel: LandaLinViewModel) : (SwipeAction) -> Unit {
    override fun invoke(action: SwipeAction) = viewModel.decide(action)
}
