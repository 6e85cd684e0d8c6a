/*
 * Records a swipe decision keyed by an asset id string.
 */
package com.landalin.app.data

data class PersistedDecision(
    val assetId: String,
    val action: SwipeAction,
    val advancesQueue: Boolean
)
