/*
 * Hosts the Compose UI: on creation it enables edge-to-edge drawing, then renders LandaLinRoot
 * inside LandaLinTheme with one activity-scoped view model.
 */
package com.landalin.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.landalin.app.ui.LandaLinRoot
import com.landalin.app.ui.LandaLinTheme
import com.landalin.app.ui.LandaLinViewModel

class MainActivity : ComponentActivity() {
    /**
     * Created lazily on first access and kept across configuration changes, so UI state survives
     * rotation.
     */
    private val viewModel: LandaLinViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            LandaLinTheme {
                LandaLinRoot(viewModel = viewModel)
            }
        }
    }
}
