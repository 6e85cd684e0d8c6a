/*
 * Holds a strip entry's index together with its integer offset and size.
 */
package com.landalin.app.ui

data class FilmstripItem(
    val index: Int,
    val offset: Int,
    val size: Int
)
