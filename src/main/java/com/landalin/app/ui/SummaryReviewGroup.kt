/*
 * The two groups a summary review item can belong to: trash or favorite.
 */
package com.landalin.app.ui

internal enum class SummaryReviewGroup {
    Trash,
    Favorite,
}
