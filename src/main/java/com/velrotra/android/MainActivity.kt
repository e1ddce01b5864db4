/*
 * Shows the app's one screen: on creation it sets Compose content inside VelrotraTheme and shows
 * ScrapeScreen. Its view model is built from the repository and session held by the application.
 */
package com.velrotra.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velrotra.android.ui.ScrapeScreen
import com.velrotra.android.ui.ScrapeViewModel
import com.velrotra.android.ui.theme.VelrotraTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            VelrotraTheme {
                // The cast fails unless the running Application is a VelrotraApp; viewModel keeps
                // one ScrapeViewModel across recompositions of this activity.
                ScrapeScreen(viewModel(factory = ScrapeViewModel.factory(application as VelrotraApp)))
            }
        }
    }
}
