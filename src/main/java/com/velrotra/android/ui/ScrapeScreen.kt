/*
 * Renders the scraper screen from one state snapshot read from the view model, and sends every
 * user action back to it through view-model calls. The phase field picks which cards appear: the
 * form and empty state when idle, a skeleton and then live progress while scraping, a download
 * card when finished, and an error card on failure. When the view model publishes a new state, the
 * screen recomposes. The sign-in sheet and the account page sit on top of the Scaffold and are
 * opened by saveable local flags, not by view-model state. All counts shown on the screen go
 * through the shared fmt helper, so they get locale digit grouping.
 */
package com.velrotra.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.velrotra.android.R
import com.velrotra.android.model.ExportFormat
import com.velrotra.android.model.Product
import com.velrotra.android.ui.theme.LocalStatusColors
import com.velrotra.android.ui.theme.Motion
import kotlinx.coroutines.launch

/**
 * Main scraper screen with its phase flow and result actions:
 * idle (category picker) -> scraping (live progress) -> finished (download) -> error.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScrapeScreen(viewModel: ScrapeViewModel) {
    // Every card below reads from this one snapshot, so a new state from the view model recomposes
    // the whole screen with consistent values.
    val ui by viewModel.ui.collectAsState()
    val context = LocalContext.current
    // remember keeps the same host across recompositions, so a snackbar already showing is not
    // lost when the state changes.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current

    // These flags use rememberSaveable so an open sheet or account page stays open after a
    // configuration change such as rotation.
    var showSignIn by rememberSaveable { mutableStateOf(false) }
    var showAccount by rememberSaveable { mutableStateOf(false) }

    // Light haptic feedback when the export result is ready.
    LaunchedEffect(ui.phase) {
        // The effect is keyed on phase, so it runs each time the phase changes and when the screen
        // first enters composition. The haptic therefore fires once per entry into FINISHED, not
        // on every recomposition.
        if (ui.phase == ScrapeUiState.Phase.FINISHED) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }

    // This runs on the first composition and whenever signedIn changes; the saved last value makes
    // it close the sheet only on a change to true, also after recreation. A user who is already
    // signed in can still open the sheet to sign out or reach the account page.
    var wasSignedIn by rememberSaveable { mutableStateOf(ui.signedIn) }
    LaunchedEffect(ui.signedIn) {
        // Auto-close the sheet once sign-in completes.
        if (ui.signedIn && !wasSignedIn) showSignIn = false
        // This assignment comes after the check, so the check above still compares against the
        // previous value.
        wasSignedIn = ui.signedIn
    }

    // The Scaffold holds the brand top bar with the auth action and the snackbar host. Its body
    // column gets the Scaffold's insets first and then its own 16dp padding.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = { BrandMark() },
                actions = {
                    AuthControls(
                        signedIn = ui.signedIn,
                        onSignIn = { showSignIn = true }
                    )
                }
            )
        }
    ) { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Swap to a skeleton while scraping with no products yet,
            // then animate the real product list in once products arrive.
            if (ui.phase == ScrapeUiState.Phase.SCRAPING && ui.products.isEmpty()) {
                // The skeleton condition is the exact negation of the visibility condition below.
                // Only one of the two shows at a time: the skeleton appears at once with no
                // animation, and the form block fades.
                SkeletonProducts()
            }
            // The progress card sits inside this block. So while a scrape runs with no products
            // yet, only the skeleton is visible, and progress appears together with the first
            // product.
            AnimatedVisibility(
                visible = ui.phase != ScrapeUiState.Phase.SCRAPING || ui.products.isNotEmpty(),
                enter = fadeIn(tween(Motion.normal)),
                exit = fadeOut(tween(160))
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The form stays visible in every phase where this block shows. Its own button
                    // enables itself only in IDLE.
                    ScrapeFormCard(ui, viewModel)

                    if (ui.phase == ScrapeUiState.Phase.IDLE && ui.products.isEmpty()) {
                        // The empty state needs both conditions. Once any product is in the list,
                        // the empty state stays hidden even in IDLE.
                        EmptyStateCard()
                    }

                    AnimatedVisibility(visible = ui.phase == ScrapeUiState.Phase.FAILED, enter = fadeIn(tween(Motion.normal)), exit = fadeOut(tween(160))) {
                        // The error card renders only when errorMessage is non-null, even while
                        // the phase is FAILED.
                        ui.errorMessage?.let {
                            // Retry calls the same startScrape that the form button uses. The
                            // error card itself falls back to default texts when the title or
                            // message is null.
                            ErrorCard(ui, onRetry = { viewModel.startScrape() })
                        }
                    }

                    AnimatedVisibility(visible = ui.phase == ScrapeUiState.Phase.SCRAPING, enter = fadeIn(tween(Motion.normal)), exit = fadeOut(tween(160))) {
                        // ProgressCard reads the counts on each new state, so its bar and numbers
                        // update live as the view model reports progress.
                        ProgressCard(ui)
                    }

                    AnimatedVisibility(visible = ui.phase == ScrapeUiState.Phase.FINISHED, enter = fadeIn(tween(260)), exit = fadeOut(tween(160))) {
                        // The download action does nothing when downloadUrl is null: no download
                        // and no snackbar. Otherwise it passes the path, the chosen format and
                        // urlHost to ExportDownloader.
                        ResultCard(
                            ui,
                            onDownload = {
                                ui.downloadUrl?.let { path ->
                                    ExportDownloader.download(context, path, ui.format, ui.urlHost)
                                    // showSnackbar suspends until the message goes away, so it
                                    // runs in the composition-bound scope instead of blocking the
                                    // click. It is posted right after the download call returns.
                                    scope.launch { snackbarHostState.showSnackbar("Download started") }
                                }
                            },
                            onReset = { viewModel.reset() }
                        )
                    }

                    // The count in the header comes from the size of the list, not from
                    // fetchedCount or exportedCount.
                    if (ui.products.isNotEmpty()) {
                        ProductHeader(ui)
                    }
                }
            }

            // This uses the same condition as the animated block above, so the list and the form
            // appear and hide together and the skeleton has the space to itself.
            if (ui.phase != ScrapeUiState.Phase.SCRAPING || ui.products.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(bottom = 24.dp)
                ) {
                    // Newly arrived rows animate in rather than popping,
                    // keyed by id so re-ordering/re-scrapes reuse state.
                    items(ui.products, key = { it.id + it.name }) { product ->
                        var shown by remember(product.id) { mutableStateOf(false) }
                        // shown starts false and flips to true after the first composition, so
                        // AnimatedVisibility sees a change from false to true and plays the enter
                        // animation. If it started true, rows would appear with no animation.
                        // Because remember is keyed on product.id, a row whose id changes plays
                        // the animation again. The item key combines id and name, and each pair
                        // must be unique across the list, because LazyColumn rejects duplicate
                        // keys.
                        LaunchedEffect(product.id) { shown = true }
                        // The slide starts one eighth of the row's height below its final place.
                        // For example, an 80px row starts 10px lower while it fades in over 320ms.
                        AnimatedVisibility(visible = shown, enter = fadeIn(tween(320)) + slideInVertically(tween(320)) { it / 8 }) {
                            ProductRow(product)
                        }
                    }
                }
            }
        }
    }

    // The account page is declared after the Scaffold, so it draws above the screen. It reads
    // authToken straight from the view model rather than from ui, and a null token is passed as an
    // empty string.
    if (showAccount) {
        AccountPageScreen(
            token = viewModel.authToken.orEmpty(),
            onClose = { showAccount = false }
        )
    }

    if (showSignIn) {
        // Every action in the sheet goes to a view-model method. The displayed fields, including
        // checkout progress, come from ui, so the sheet updates as the view model changes state.
        // Manage-account closes the sheet before it opens the account page, so the two never show
        // together.
        SignInSheet(
            onDismiss = { showSignIn = false },
            onSignIn = { email, password -> viewModel.signIn(email, password) },
            onGoogleSignIn = { idToken -> viewModel.signInWithGoogle(idToken) },
            onSignOut = { viewModel.signOut() },
            onManageAccount = {
                showSignIn = false
                showAccount = true
            },
            signedIn = ui.signedIn,
            userEmail = ui.userEmail,
            userAvatar = ui.userAvatar,
            plan = ui.plan,
            premiumExpiresAt = ui.premiumExpiresAt,
            isSubscriber = ui.isSubscriber,
            payMethods = ui.payMethods,
            zarRate = ui.zarRate,
            checkoutKind = ui.checkoutKind,
            checkoutHtml = ui.checkoutHtml,
            checkoutLoading = ui.checkoutLoading,
            checkoutError = ui.checkoutError,
            onUpgrade = { kind -> viewModel.startUpgrade(kind) },
            onCheckoutFinished = { viewModel.onCheckoutFinished() },
            onCheckoutClose = { viewModel.closeCheckout() },
            loading = ui.signInLoading,
            error = ui.signInError
        )
    }
}

/** The logo mark with the app's name. */
@Composable
fun BrandMark() {
    // The logo has a null contentDescription, so accessibility services read only the app name
    // text next to it.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Image(painterResource(R.drawable.ic_logo_mark), contentDescription = null, modifier = Modifier.size(28.dp))
        Text("Velrotra", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    }
}

/** Top-bar action: "Sign in" when signed out, an account button when signed in; both open the sheet. */
@Composable
fun AuthControls(signedIn: Boolean, onSignIn: () -> Unit) {
    if (signedIn) {
        IconButton(onClick = onSignIn) { Icon(Icons.Filled.AccountCircle, contentDescription = "Account") }
    } else {
        TextButton(onClick = onSignIn) { Text("Sign in") }
    }
}

/**
 * Builds the input form: the URL field, one chip per export format, the category picker, the
 * scrape button and a plan hint. Each control shows its value from state and sends changes to the
 * view model; no local copy is kept. The scrape button is enabled only when the URL is non-blank
 * and the phase is IDLE, so in FINISHED or FAILED the user goes through reset or retry instead.
 */
@Composable
internal fun ScrapeFormCard(state: ScrapeUiState, viewModel: ScrapeViewModel) {
    BrandCard(modifier = Modifier.fillMaxWidth()) {
        // The URL field has no local value. Each keystroke goes through onUrlChange and comes back
        // as state.url. A non-null startError turns the field red and shows the error text below
        // it, and a null error means no supporting row at all.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // URL input
            OutlinedTextField(
                value = state.url,
                onValueChange = { viewModel.onUrlChange(it) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Store URL") },
                placeholder = { Text("shop.example.com") },
                isError = state.startError != null,
                supportingText = state.startError?.let { err -> { Text(err) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                colors = brandedFieldColors()
            )

            // Format selector — a single-line scrollable chip row.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Export format", style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // horizontalScroll keeps all format chips on one line, and the row scrolls
                // sideways when they don't fit the width.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Chips follow the declaration order of ExportFormat. A chip counts as
                    // selected when it equals state.format, so exactly one chip is highlighted.
                    ExportFormat.entries.forEach { format ->
                        val selected = state.format == format
                        FilterChip(
                            selected = selected,
                            onClick = { viewModel.onFormatChange(format) },
                            label = {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // Each chip stacks the bold enum name over the format's
                                    // shorter label text.
                                    Text(
                                        format.name,
                                        style = MaterialTheme.typography.labelLarge,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        format.label,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = MaterialTheme.colorScheme.surface,
                                labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                selectedContainerColor = MaterialTheme.colorScheme.primary,
                                selectedLabelColor = MaterialTheme.colorScheme.onPrimary
                            ),
                            border = FilterChipDefaults.filterChipBorder(
                                enabled = true,
                                selected = selected,
                                borderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
                                selectedBorderColor = MaterialTheme.colorScheme.primary,
                                borderWidth = 1.dp,
                                selectedBorderWidth = 1.5.dp
                            )
                        )
                    }
                }
            }

            // Category picker
            CategoryPicker(state, viewModel)

            // Search
            Button(
                onClick = viewModel::startScrape,
                modifier = Modifier.fillMaxWidth(),
                enabled = state.url.isNotBlank() && state.phase == ScrapeUiState.Phase.IDLE,
                contentPadding = PaddingValues(vertical = 14.dp)
            ) {
                Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text("Scrape store")
            }

            // This hint depends only on signedIn. The guest product limit quoted here is display
            // text and is not enforced in this code.
            Text(
                text = if (state.signedIn)
                    "Signed in. Your plan limits apply."
                else
                    "Not signed in. Guest scrapes export up to 10 products.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Shows a read-only field with the current category and a dropdown for picking a new one. menuOpen
 * uses plain remember, so an open menu closes after a configuration change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CategoryPicker(state: ScrapeUiState, viewModel: ScrapeViewModel) {
    var menuOpen by remember { mutableStateOf(false) }
    // The label is the category name plus its count in brackets when the count is known. For
    // example, a category named Shoes with count 42 shows "Shoes (42)", and with a null count it
    // shows "Shoes". With no category selected, the field is empty.
    val selLabel = state.selectedCategory?.let {
        buildString {
            append(it.name)
            it.count?.let { c -> append(" ($c)") }
        }
    }.orEmpty()

    // The overlay Box is declared after the field, so it sits on top and receives the tap that
    // opens the menu, instead of the read-only field handling it.
    Box {
        OutlinedTextField(
            value = selLabel,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            label = { Text("Category (optional)") },
            placeholder = { Text("Entire store") },
            trailingIcon = {
                Icon(
                    Icons.Filled.ArrowDropDown,
                    contentDescription = "Open categories"
                )
            },
            enabled = true,
            isError = false,
            supportingText = {
                Text(categoryHint(state))
            },
            colors = brandedFieldColors()
        )
        // Invisible click target over the read-only field
        Box(
            Modifier
                .matchParentSize()
                .clickable { menuOpen = true }
        )
    }

    DropdownMenu(
        expanded = menuOpen,
        onDismissRequest = { menuOpen = false }
    ) {
        // The first item passes null, and the code treats null as the whole store. It is always
        // present, even when no categories were found.
        DropdownMenuItem(
            text = { Text("Entire store") },
            onClick = { viewModel.onCategoryChange(null); menuOpen = false }
        )
        // Menu entries use the same name-and-count format as the field label, so a picked entry
        // reads the same in the field.
        state.categories.forEach { c ->
            DropdownMenuItem(
                text = { Text(if (c.count != null) "${c.name} (${c.count})" else c.name) },
                onClick = { viewModel.onCategoryChange(c); menuOpen = false }
            )
        }
    }
}

/** Outlined text-field colors using the brand palette. */
@Composable
private fun brandedFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = MaterialTheme.colorScheme.primaryContainer,
    unfocusedContainerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f),
    focusedBorderColor = MaterialTheme.colorScheme.primary,
    unfocusedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f),
    focusedLabelColor = MaterialTheme.colorScheme.primary,
    unfocusedLabelColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
    cursorColor = MaterialTheme.colorScheme.primary,
    focusedTrailingIconColor = MaterialTheme.colorScheme.primary,
    unfocusedTrailingIconColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
)

/**
 * The order of the when branches matters. Loading wins over everything. A missing storeType warns
 * only once a URL has been typed. Only after those does an empty list give the no-categories hint.
 * For example, with a URL typed, loading done and storeType null, the platform warning shows even
 * when categories is empty.
 */
private fun categoryHint(state: ScrapeUiState): String =
    when {
        state.categoriesLoading -> "Finding categories\u2026"
        state.storeType == null && state.url.isNotBlank() ->
            "Could not detect the store platform. You can still try the scrape."
        state.categories.isEmpty() ->
            "No categories found. The whole store will be scraped."
        else ->
            "Scrape one category, or leave blank for the whole store."
    }

/** Live progress card: products fetched, store total and category count. */
@Composable
internal fun ProgressCard(state: ScrapeUiState) {
    BrandCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Header row with store name + currency badge
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Scraping\u2026", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // The badge shows only when storeLabel is known, and the currency is appended
                // after a middle dot when present, for example "Shopify · USD".
                state.storeLabel?.let { label ->
                    val (bg, fg) = storeBadgeColors(label)
                    Badge(label + (state.currency?.let { " \u00b7 $it" } ?: ""), bg, fg)
                }
            }

            // Progress bar — determinate when the total is known, indeterminate otherwise.
            val totalVal = state.totalCount ?: 0L
            // The bar is determinate only when both the total and the fetched count are above
            // zero. A null total is treated as 0 and falls back to the indeterminate bar.
            if (totalVal > 0 && state.fetchedCount > 0) {
                // The lambda form of progress lets the indicator read its value when it draws. The
                // cached lambda is rebuilt whenever state or totalVal changes. coerceIn caps the
                // fraction at 1, which covers a fetched count above the reported total. For
                // example, 120 fetched of 480 gives 0.25.
                val progressLambda = remember(state, totalVal) {
                    {
                        ((state.fetchedCount.toFloat() / totalVal.toFloat()).coerceIn(0f, 1f))
                    }
                }
                LinearProgressIndicator(
                    progress = progressLambda,
                    modifier = Modifier.fillMaxWidth()
                )
                // With the example above, this reads "120 of 480 products".
                val line = "${fmt(state.fetchedCount)} of ${fmt(totalVal)} products"
                Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                val line = "${fmt(state.fetchedCount)} products fetched\u2026"
                Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // Status messages are cut to two lines with an ellipsis, so long server text can't
            // push the stats row down.
            state.statusMessage?.let { msg ->
                Text(msg, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }

            // Stats row
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Fetched always shows. Store total and Categories appear only when their values
                // are non-null, so the row can hold one, two or three stats.
                Stat("Fetched", fmt(state.fetchedCount))
                state.totalCount?.let { Stat("Store total", fmt(it)) }
                state.categoryCount?.let { Stat("Categories", fmt(it)) }
            }
        }
    }
}

/**
 * Stacks a small muted label over a larger semibold value.
 */
@Composable
private fun Stat(label: String, value: String) {
    Column {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Draws a small rounded pill with the given background and text colors.
 */
@Composable
private fun Badge(text: String, bg: Color, fg: Color) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = bg,
        contentColor = fg
    ) {
        Text(text, style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp))
    }
}

/**
 * The label must match exactly. Any other text, including a different capitalisation, falls to the
 * secondary palette.
 */
@Composable
private fun storeBadgeColors(label: String): Pair<Color, Color> =
    when (label) {
        // Semantic status colors via the extended palette.
        "Shopify" -> LocalStatusColors.current.successContainer to LocalStatusColors.current.onSuccessContainer
        "WooCommerce" -> MaterialTheme.colorScheme.primaryContainer to MaterialTheme.colorScheme.onPrimaryContainer
        else -> MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
    }

/**
 * Static welcome card with no inputs. The screen shows it only in IDLE while the product list is
 * empty.
 */
@Composable
internal fun EmptyStateCard() {
    BrandCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            BrandMark()
            Text("Export your store's catalog", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(
                "Pull every product from your Shopify or WooCommerce store and download a clean, print-ready file.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Inventory2, contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
                Text("Enter a store URL above to get started", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Skeleton placeholder rows shown while scraping but before the first product lands. */
@Composable
internal fun SkeletonProducts() {
    // Pulse the alpha of the placeholder rows to signal activity.
    val pulse = rememberInfiniteTransition(label = "skeleton")
    // The alpha moves from 0.35 to 0.9 over 650ms and then reverses, so one full pulse takes
    // 1300ms and repeats for as long as the skeleton stays in composition.
    val alpha by pulse.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(
            animation = tween(650),
            repeatMode = RepeatMode.Reverse
        ),
        label = "skeletonAlpha"
    )
    // The alpha is read inside the graphicsLayer block, so each animation frame only redraws the
    // layer instead of recomposing the column.
    Column(
        Modifier
            .fillMaxWidth()
            .graphicsLayer { this.alpha = alpha },
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Exactly three placeholder cards are drawn, no matter how many products are expected.
        repeat(3) {
            BrandCard(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    // A non-breaking space gives each Text a full line of height with no visible
                    // characters, so the placeholder cards take on a text-like height.
                    Text("\u00A0", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(4.dp))
                    Text("\u00A0", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/**
 * Shows the finished export: the count summary, a warning when the export is partial, the download
 * button and a reset action. Both actions are passed in as callbacks, so the card holds no logic
 * of its own.
 */
@Composable
internal fun ResultCard(state: ScrapeUiState, onDownload: () -> Unit, onReset: () -> Unit) {
    BrandCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = LocalStatusColors.current.success)
                Text("Export ready", style = MaterialTheme.typography.titleMedium)
            }
            // When totalCount is null, total equals exportedCount, and the short sentence is used.
            // For example, totalCount 250 and exportedCount 10 give "10 of 250 products
            // exported.", while a null total gives "10 products exported.".
            val total = state.totalCount ?: state.exportedCount
            Text(
                if (total > state.exportedCount)
                    "${fmt(state.exportedCount)} of ${fmt(total)} products exported."
                else
                    "${fmt(state.exportedCount)} products exported.",
                style = MaterialTheme.typography.bodyMedium
            )
            // The partial warning depends only on the partial flag, not on comparing the two
            // counts.
            if (state.partial) {
                val statusColors = LocalStatusColors.current
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.small,
                    color = statusColors.warningContainer,
                    contentColor = statusColors.onWarningContainer
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(Icons.Filled.Warning, contentDescription = null,
                            tint = statusColors.onWarningContainer, modifier = Modifier.size(18.dp))
                        Text(
                            "Partial export (hit your product limit). Upgrade for the full catalog.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            Button(
                onClick = onDownload,
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Filled.Download, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                // A partial export always uses the generic label. Otherwise the label names
                // exportFilename, or "file" when that is null.
                Text(if (state.partial) "Download partial export" else "Download ${state.exportFilename ?: "file"}")
            }
            TextButton(onClick = onReset, modifier = Modifier.fillMaxWidth()) {
                Text("Scrape another store")
            }
        }
    }
}

/**
 * Draws the failure on error colors. A null title or message falls back to fixed default text.
 * Retry is passed in as a callback.
 */
@Composable
internal fun ErrorCard(state: ScrapeUiState, onRetry: () -> Unit) {
    BrandCard(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer
        )
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Filled.Warning, contentDescription = null, tint = MaterialTheme.colorScheme.onErrorContainer)
                Text(state.errorTitle ?: "The scrape failed",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.titleMedium)
            }
            Text(
                state.errorMessage ?: "Something went wrong. Please try again.",
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium
            )
            Button(onClick = onRetry, modifier = Modifier.fillMaxWidth()) {
                Text("Try again")
            }
        }
    }
}

/**
 * The header shows the list size and adds a loading note only while the phase is SCRAPING.
 */
@Composable
internal fun ProductHeader(state: ScrapeUiState) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Products (${fmt(state.products.size.toLong())})",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f)
        )
        if (state.phase == ScrapeUiState.Phase.SCRAPING) {
            Text("loading\u2026", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Shows one product as a card: the first image, the name, a meta line and the price. Blank fields
 * are hidden or replaced rather than leaving empty lines.
 */
@Composable
internal fun ProductRow(product: Product) {
    BrandCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // With no images the model is null. The clipped 52dp box then shows only its
            // surfaceVariant background, which keeps rows aligned.
            AsyncImage(
                model = product.images.firstOrNull()?.src,
                contentDescription = product.name,
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentScale = ContentScale.Crop
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    product.name.ifBlank { "Untitled product" },
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The SKU comes first if it is not blank. Then come at most two category names,
                // with blank names filtered out before take(2) so they don't use up a slot. For
                // example, the SKU AB-1 with categories Shoes, a blank one, Sale and Summer gives
                // "AB-1 · Shoes · Sale".
                val meta = buildList {
                    if (product.sku.isNotBlank()) add(product.sku)
                    addAll(product.categories.map { it.name }.filter { it.isNotBlank() }.take(2))
                }.joinToString(" \u00b7 ")
                if (meta.isNotBlank()) {
                    Text(meta, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The price text comes from displayPrice. When it is blank, the price column is left
            // out entirely.
            val priceText = product.displayPrice()
            if (priceText.isNotBlank()) {
                Text(priceText, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/**
 * Formats with the default locale's digit grouping. For example, 1234567 becomes "1,234,567" under
 * an English locale, and other locales may use a different separator.
 */
private fun fmt(n: Long): String = "%,d".format(n)
