/*
 * Turns a key function of index and asset into a key lookup that takes only the index.
 */
package com.landalin.app.ui

import com.landalin.app.data.MediaAsset

private class ReviewKeyLambda(
    private val key: (Int, MediaAsset) -> Any,
    private val items: List<MediaAsset>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
