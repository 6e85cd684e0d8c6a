/*
 * Wraps timelineScreenAction as a reusable no-argument function object that holds the view model
 * and four screen states.
 */
package com.landalin.app.ui

import androidx.compose.runtime.MutableState
import com.landalin.app.data.MediaAsset

internal class TimelineActionLambda(
    private val viewModel: LandaLinViewModel,
    private val list: MutableState<List<MediaAsset>>,
    private val selected: MutableState<Set<String>>,
    private val toast: MutableState<String?>,
    private val selectMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Passes the state holders themselves, so the action reads and changes their current
        // values.
        timelineScreenAction(viewModel, list, selected, toast, selectMode)
    }
}
