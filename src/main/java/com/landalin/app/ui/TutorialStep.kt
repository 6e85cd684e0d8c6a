/*
 * One tutorial step: the targetId it points at, plus title and detail text.
 */
package com.landalin.app.ui

data class TutorialStep(val targetId: String, val title: String, val detail: String)
