/*
 * Enumerates the three actions a swipe can take: trash, favorite or skip.
 */
package com.landalin.app.data

enum class SwipeAction {
    Trash,
    Favorite,
    Skip
}
