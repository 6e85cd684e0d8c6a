/*
 * Holds the assets to trash and the assets to favorite; favoriteApplied starts false.
 */
package com.landalin.app.ui

import com.landalin.app.data.MediaAsset

internal data class MutationPlan(
    val trash: List<MediaAsset>,
    val favorites: List<MediaAsset>,
    val favoriteApplied: Boolean = false
)
