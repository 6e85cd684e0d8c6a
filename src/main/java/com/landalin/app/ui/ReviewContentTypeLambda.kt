package com.landalin.app.ui

import com.landalin.app.data.MediaAsset

private class ReviewContentTypeLambda(
    private val items: List<MediaAsset>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is looked up, but no content type is assigned.
        items[index]
        // Null puts every item in the default content type, shared by all.
        return null
    }
}
