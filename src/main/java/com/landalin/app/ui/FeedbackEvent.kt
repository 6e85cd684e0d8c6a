/*
 * Feedback triggers: three swipe outcomes, round completion, and a preview.
 */
package com.landalin.app.ui

enum class FeedbackEvent {
    Trash,
    Favorite,
    Skip,
    RoundComplete,
    EnabledPreview
}
