package com.landalin.app.ui

import androidx.compose.runtime.MutableState

/**
 * It holds the MutableState objects, not their values, so every invoke forwards the same four
 * states.
 */
internal class TimelineActionLambda(
    private val viewModel: LandaLinViewModel,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
    private val fourthState: MutableState<*>,
) : () -> Unit {
    override fun invoke() {
        timelineScreenAction(viewModel, firstState, secondState, thirdState, fourthState)
    }
}
