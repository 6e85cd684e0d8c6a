/*
 * Defines the app's brand colors and a dark Material 3 color scheme built from them, which
 * LandaLinTheme applies to all composable content passed into it.
 */
package com.landalin.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val LandaLinYellow = Color(0xFFFFD600)

val LandaLinRed = Color(0xFFFF414B)

val LandaLinGreen = Color(0xFF30D968)

val LandaLinGray = Color(0xFF929399)

/**
 * Only the roles named here are set; every other role keeps the darkColorScheme default.
 */
private val colors = darkColorScheme(
    primary = LandaLinYellow,
    onPrimary = Color.Black,
    background = Color.Black,
    onBackground = Color.White,
    surface = Color(0xFF111111),
    onSurface = Color.White,
    error = LandaLinRed
)

@Composable
fun LandaLinTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
