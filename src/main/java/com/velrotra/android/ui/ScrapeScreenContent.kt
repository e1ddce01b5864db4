/*
 * Renders the scrape screen's body as one scrolling column driven by a ScrapeUiState held in a
 * Compose State. The class is itself a composable function of the scaffold padding, so it can be
 * passed where a content lambda is expected. Each call reads the state once and lays out a form
 * card, then a status card chosen by phase, then a skeleton placeholder or the product list when
 * they apply. Download, reset and retry actions go to ExportDownloader and the view model, and a
 * snackbar is launched on the given scope after a download starts.
 */
package com.velrotra.android.ui

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrotra.android.ui.theme.Motion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The State is kept unread until invoke runs, so reading its value happens inside composition,
 * where the read is tracked and a state change recomposes this content.
 */
private class ScrapeScreenContent(
    private val state: State<ScrapeUiState>,
    private val viewModel: ScrapeViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Reading the value once gives every item below the same snapshot for this composition
        // pass; the local shadows the field of the same name.
        val state = state.value
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item { ScrapeFormCard(viewModel = viewModel, state = state) }
            item {
                // Animates only when the phase changes: new content fades in while rising from a
                // tenth of its height below, and old content fades out faster while moving up a
                // tenth. For example, a 200 px card enters from 20 px lower and exits 20 px
                // upward.
                AnimatedContent(
                    targetState = state.phase,
                    transitionSpec = {
                        (
                            fadeIn(animationSpec = tween(Motion.normal)) +
                                slideInVertically(
                                    animationSpec = tween(Motion.normal),
                                ) { height -> height / 10 }
                        ) togetherWith
                            (
                                fadeOut(animationSpec = tween(Motion.fast)) +
                                    slideOutVertically(
                                        animationSpec = tween(Motion.fast),
                                    ) { height -> -height / 10 }
                                )
                    },
                    label = "scrapeStatus",
                ) { phase ->
                    when (phase) {
                        ScrapeUiState.Phase.IDLE -> EmptyStateCard()
                        ScrapeUiState.Phase.SCRAPING -> ProgressCard(state = state)
                        ScrapeUiState.Phase.FINISHED -> {
                            // Keyed on state, context and scope, so the click lambda is rebuilt
                            // when any of them changes and never downloads with an old URL or
                            // format.
                            val onDownload = remember(state, context, scope) {
                                {
                                    val downloadUrl = state.downloadUrl
                                    // With no download URL, a tap does nothing: no download and no
                                    // snackbar.
                                    if (downloadUrl != null) {
                                        ExportDownloader.download(
                                            context = context,
                                            downloadPath = downloadUrl,
                                            format = state.format,
                                            storeHost = state.urlHost,
                                        )
                                        // showSnackbar suspends until the message is dismissed, so
                                        // it is launched on the scope instead of blocking the
                                        // click handler.
                                        scope.launch { snackbarHostState.showSnackbar("Download started") }
                                    }
                                }
                            }
                            // Remembered per view model so ResultCard receives the same lambda
                            // across recompositions.
                            val onAction = remember(viewModel) { viewModel::reset }
                            ResultCard(
                                state = state,
                                onDownload = onDownload,
                                onReset = onAction,
                            )
                        }
                        ScrapeUiState.Phase.FAILED -> {
                            val onAction = remember(viewModel) { viewModel::startScrape }
                            ErrorCard(
                                state = state,
                                onRetry = onAction,
                            )
                        }
                    }
                }
            }
            // Placeholder while scraping has not produced any products yet
            if (state.phase == ScrapeUiState.Phase.SCRAPING && state.products.isEmpty()) {
                item { SkeletonProducts() }
            }
            // Products appear whenever the list is non-empty, whatever the phase, with a header
            // item placed before the rows.
            if (state.products.isNotEmpty()) {
                item { ProductHeader(state = state) }
                // No key is given, so rows are identified by their position in the list.
                itemsIndexed(
                    items = state.products,
                ) { _, product ->
                    ProductRow(product = product)
                }
            }
        }
    }
}
