/*
 * Animates a lazy list to selectedIndex, holding programmaticScroll true for the whole animation
 * and setting it back to false afterwards.
 */
package com.landalin.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.landalin.app.data.MediaAsset
import kotlinx.coroutines.CoroutineScope

internal class ReviewScrollEffect(
    private val assets: List<MediaAsset>,
    private val listState: LazyListState,
    private val selectedIndex: Int,
    private val programmaticScroll: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // An empty asset list skips the scroll and leaves the flag untouched.
        if (assets.isEmpty()) return
        // Marks the scroll as programmatic while the animation runs.
        programmaticScroll.value = true
        try {
            listState.animateScrollToItem(selectedIndex)
        } finally {
            programmaticScroll.value = false
        }
    }
}
