/*
 * Records one swipe action on an asset and whether it advances the queue.
 */
package com.landalin.app.data

data class Decision(
    val asset: MediaAsset,
    val action: SwipeAction,
    val advancesQueue: Boolean,
)
