/*
 * Records a swipe decision holding the asset object itself.
 */
package com.landalin.app.data

data class SessionDecision<T>(
    val asset: T,
    val action: SwipeAction,
    val advancesQueue: Boolean
)
