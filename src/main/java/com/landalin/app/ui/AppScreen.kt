/*
 * Models the app's screens; only the timeline screen carries a media asset.
 */
package com.landalin.app.ui

import com.landalin.app.data.MediaAsset

internal sealed interface AppScreen {
    data object Home : AppScreen
    data object Log : AppScreen
    data class Timeline(val asset: MediaAsset) : AppScreen
}
