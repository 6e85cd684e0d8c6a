/*
 * Pairs a swipe action with a numeric id as one value.
 */
package com.landalin.app.ui

import com.landalin.app.data.SwipeAction

data class CardActionCommand(
    val id: Long,
    val action: SwipeAction
)
