/*
 * Tutorial screens, each with a fixed storageName that is saved as its seen marker.
 */
package com.landalin.app.ui

enum class TutorialPage(val storageName: String) {
    Home("home"),
    Timeline("timeline"),
    Summary("summary"),
    Log("log"),
}
