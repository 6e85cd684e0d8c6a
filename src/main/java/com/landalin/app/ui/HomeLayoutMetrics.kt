/*
 * Groups the home screen's layout sizes in dp, with the progress text size as a plain integer.
 */
package com.landalin.app.ui

import androidx.compose.ui.unit.Dp

data class HomeLayoutMetrics(
    val horizontalPadding: Dp,
    val headerVisualSize: Dp,
    val headerTouchSize: Dp,
    val headerSpacing: Dp,
    val largeActionSize: Dp,
    val smallActionSize: Dp,
    val bottomPadding: Dp,
    val maxContentWidth: Dp,
    val progressTextSize: Int
)
