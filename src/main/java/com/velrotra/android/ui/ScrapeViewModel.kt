/*
 * A view model that keeps one immutable UI state for a store-scrape screen and rebuilds it with
 * copy on every change. The state covers the scrape form, live scrape progress, checkout and
 * sign-in. A scrape starts in startScrape, which records the job id and its parameters in private
 * fields and sends the request through the repository. Socket events then reach handleScrapeEvent
 * only while the scraping flag is set, and a reconnect re-sends the same job. Finished, Failure
 * and reset clear that flag and the job fields together, and the session store seeds the account
 * fields and is read back after a login.
 */
package com.velrotra.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.velrotra.android.VelrotraApp
import com.velrotra.android.data.ScrapeRepository
import com.velrotra.android.data.SessionStore
import com.velrotra.android.model.Category
import com.velrotra.android.model.ExportFormat
import com.velrotra.android.model.Product
import com.velrotra.android.model.ScrapeEvent
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the scrape form, the live scrape progress, the checkout state and the
 * sign-in/session state.
 */
class ScrapeViewModel(
    private val repository: ScrapeRepository,
    private val session: SessionStore,
) : ViewModel() {

    /**
     * The state starts from the session store's cached values, so a signed-in user sees email,
     * avatar and plan before refreshProfile returns.
     */
    private val _ui = MutableStateFlow(
        ScrapeUiState(
            signedIn = session.isSignedIn,
            userEmail = session.email,
            userAvatar = session.avatar,
            plan = session.plan,
        )
    )
    /**
     * The UI gets a read-only view. Every change goes through _ui.update, which applies the copy
     * to the latest value, so coroutines running at the same time do not overwrite each other's
     * fields.
     */
    val ui: StateFlow<ScrapeUiState> = _ui.asStateFlow()

    /**
     * Id and parameters of the running scrape. resyncScrape needs all of them to re-send the
     * request, and Finished, Failure and reset clear them together.
     */
    private var currentJobId: String? = null
    private var jobUrl: String? = null
    private var jobFormat: ExportFormat? = null
    private var jobCategory: Category? = null
    /**
     * Gates both collectors: events and reconnects that arrive while this is false are dropped, so
     * nothing from a finished, failed or reset job reaches the state.
     */
    private var scraping = false
    /**
     * Handle of the pending category lookup, kept so that a newer URL can cancel it.
     */
    private var categoriesJob: Job? = null

    /** The current bearer token, for the authenticated API calls (profile, checkout, exports). */
    val authToken: String? get() = session.token

    init {
        repository.ensureSocket()
        viewModelScope.launch {
            // Both collectors live as long as viewModelScope and test the flag per event, so a new
            // scrape needs no new subscription.
            repository.events.collect { event -> if (scraping) handleScrapeEvent(event) }
        }
        viewModelScope.launch {
            repository.reconnects.collect { if (scraping) resyncScrape() }
        }
        // A signed-in session refreshes its cached profile and plan from the server.
        if (session.isSignedIn) refreshProfile()
        // Pricing and the exchange rate load up front.
        refreshPricing()
        // The profile, pricing and rate loads each run in their own coroutine, with no order
        // between them.
        refreshExchangeRate()
    }

    /** Re-reads the account from the API and rewrites the profile and plan state. */
    fun refreshProfile() {
        viewModelScope.launch {
            repository.fetchMe().onSuccess { user ->
                _ui.update {
                    // The server's email replaces the cached one only when it is not null. Avatar,
                    // plan, expiry and subscriber flag are taken as returned, nulls included, and
                    // a failed fetch leaves the state as it was.
                    it.copy(
                        userEmail = user.email ?: it.userEmail,
                        userAvatar = user.avatar,
                        plan = user.plan,
                        premiumExpiresAt = user.premiumExpiresAt,
                        isSubscriber = user.isSubscriber,
                    )
                }
            }
        }
    }

    /** Loads the payment methods and pricing; a failure leaves the state unchanged. */
    fun refreshPricing() {
        viewModelScope.launch {
            repository.fetchPayMethods().onSuccess { response ->
                _ui.update { it.copy(payMethods = response) }
            }
        }
    }

    /** Loads the exchange rate; a failure leaves the state unchanged. */
    fun refreshExchangeRate() {
        viewModelScope.launch {
            repository.fetchExchangeRate().onSuccess { rate ->
                _ui.update { it.copy(zarRate = rate) }
            }
        }
    }

    /** Starts a checkout: stores the gateway payment form and its reference. */
    fun startUpgrade(kind: String) {
        if (_ui.value.checkoutLoading) return // ignore double-taps while the call is out
        // The previous error is cleared before the call, so the screen shows only the outcome of
        // this attempt.
        _ui.update { it.copy(checkoutLoading = true, checkoutError = null) }
        viewModelScope.launch {
            repository.createCheckout(kind)
                .onSuccess { response ->
                    _ui.update {
                        // The kind is stored only on success, together with the form HTML and the
                        // reference that onCheckoutFinished later sends to verifyCheckout.
                        it.copy(
                            checkoutLoading = false,
                            checkoutKind = kind,
                            checkoutHtml = response.formHtml,
                            checkoutRef = response.ref,
                        )
                    }
                }
                .onFailure { e ->
                    _ui.update {
                        // The exception's message is shown when it has one; otherwise a fixed text
                        // is used.
                        it.copy(
                            checkoutLoading = false,
                            checkoutError = e.message ?: "Could not start checkout. Try again.",
                        )
                    }
                }
        }
    }

    /**
     * The payment form closed — ask the server whether the checkout went through.
     * Confirmed refreshes the profile and clears the checkout; otherwise only the
     * checkout error is updated.
     */
    fun onCheckoutFinished() {
        // Without a stored reference, because no checkout was started or it was already closed,
        // there is nothing to verify and the call does nothing.
        val ref = _ui.value.checkoutRef ?: return
        viewModelScope.launch {
            repository.verifyCheckout(ref)
                .onSuccess { confirmed ->
                    if (confirmed) {
                        // refreshProfile launches its own coroutine, so the checkout fields below
                        // are cleared without waiting for the new plan.
                        refreshProfile()
                        _ui.update {
                            it.copy(
                                checkoutKind = null,
                                checkoutHtml = null,
                                checkoutRef = null,
                                checkoutError = null,
                            )
                        }
                    } else {
                        // An unconfirmed answer keeps the form HTML and reference in place, so the
                        // check can be run again.
                        _ui.update { it.copy(checkoutError = null) }
                    }
                }
                .onFailure { e ->
                    _ui.update {
                        it.copy(
                            checkoutError = e.message ?: "Could not confirm payment.",
                        )
                    }
                }
        }
    }

    /**
     * Drops the checkout without asking the server; with the reference gone, a later
     * onCheckoutFinished returns at once.
     */
    fun closeCheckout() {
        _ui.update { it.copy(checkoutKind = null, checkoutHtml = null, checkoutRef = null, checkoutError = null) }
    }

    /**
     * Each edit stores the raw text and reschedules the category lookup for it.
     */
    fun onUrlChange(value: String) {
        _ui.update { it.copy(url = value) }
        scheduleCategories(value)
    }

    fun onFormatChange(format: ExportFormat) { _ui.update { it.copy(format = format) } }

    fun onCategoryChange(category: Category?) {
        _ui.update { it.copy(selectedCategory = category) }
    }

    // Looks up the store's categories whenever the URL is valid; a newer URL cancels the previous lookup.
    private fun scheduleCategories(url: String) {
        // Cancels any lookup still running for an earlier URL before this one is handled.
        categoriesJob?.cancel()
        // An invalid URL clears categories, selection and store type without a network call. For
        // example, "shop.example.com" fails because java.net.URL needs a protocol.
        if (!isValidUrl(url)) {
            _ui.update {
                it.copy(categories = emptyList(), selectedCategory = null, categoriesLoading = false, storeType = null)
            }
            return
        }
        _ui.update { it.copy(categoriesLoading = true) }
        categoriesJob = viewModelScope.launch {
            // The lookup uses the trimmed URL, while the state keeps the text as typed.
            repository.loadCategories(url.trim())
                .onSuccess { response ->
                    _ui.update {
                        it.copy(
                            categoriesLoading = false,
                            categories = response.categories,
                            // Drop the selection if it no longer belongs to this store.
                            selectedCategory = it.selectedCategory?.takeIf { sel ->
                                response.categories.any { c -> c.id == sel.id }
                            },
                            storeType = response.storeType,
                        )
                    }
                }
                .onFailure {
                    // A failed lookup just clears the categories.
                    _ui.update {
                        it.copy(
                            categoriesLoading = false,
                            categories = emptyList(),
                            selectedCategory = null,
                            storeType = null,
                        )
                    }
                }
        }
    }

    fun startScrape() {
        val url = _ui.value.url.trim()
        if (!isValidUrl(url)) {
            _ui.update { it.copy(startError = "Enter a valid store URL, e.g. https://shop.example.com") }
            return
        }
        val format = _ui.value.format
        val category = _ui.value.selectedCategory

        // Each scrape gets a fresh random id. resyncScrape reuses it, so a re-sent request carries
        // the same job id.
        currentJobId = UUID.randomUUID().toString()
        // The parameters are copied now, so later edits to the form do not change what a reconnect
        // re-sends.
        jobUrl = url
        jobFormat = format
        jobCategory = category
        // Every result field of a previous run is reset before the request goes out.
        _ui.update {
            it.copy(
                startError = null,
                phase = ScrapeUiState.Phase.SCRAPING,
                urlHost = hostOf(url),
                statusMessage = "Starting scrape…",
                storeLabel = null,
                currency = null,
                products = emptyList(),
                fetchedCount = 0,
                totalCount = null,
                categoryCount = null,
                errorTitle = null,
                errorMessage = null,
                errorCode = null,
                partialReason = null,
                partial = false,
                downloadUrl = null,
                exportedCount = 0,
            )
        }

        // The flag is set before the request is launched, so events for this job that arrive while
        // startScrape is still pending are handled.
        scraping = true
        viewModelScope.launch {
            repository.startScrape(url, format, category, currentJobId)
                .onSuccess {
                    _ui.update { it.copy(statusMessage = "Scrape accepted. Fetching products…") }
                }
                .onFailure { e ->
                    scraping = false
                    // The flag was dropped first, so no late event for this job moves the phase
                    // away from FAILED.
                    _ui.update {
                        it.copy(
                            phase = ScrapeUiState.Phase.FAILED,
                            errorTitle = "Could not start the scrape",
                            errorMessage = e.message ?: "Network error. Check your connection and try again.",
                        )
                    }
                }
        }
    }

    /**
     * Tears anything in flight down and returns to the start form. `scraping = false`
     * makes the event handler ignore later events of the old job.
     */
    fun reset() {
        scraping = false
        currentJobId = null
        jobUrl = null
        jobFormat = null
        jobCategory = null
        // Unlike startScrape, this keeps the URL, format, selected category and urlHost, so the
        // form still shows the previous input.
        _ui.update {
            it.copy(
                startError = null,
                phase = ScrapeUiState.Phase.IDLE,
                storeLabel = null,
                currency = null,
                products = emptyList(),
                fetchedCount = 0,
                totalCount = null,
                categoryCount = null,
                errorTitle = null,
                errorMessage = null,
                errorCode = null,
                partialReason = null,
                partial = false,
                downloadUrl = null,
                exportedCount = 0,
                statusMessage = null,
            )
        }
    }

    fun signIn(email: String, password: String) {
        // Blank input is rejected locally, without a network call.
        if (email.isBlank() || password.isBlank()) {
            _ui.update { it.copy(signInError = "Enter your email and password") }
            return
        }
        _ui.update { it.copy(signInLoading = true, signInError = null) }
        viewModelScope.launch {
            repository.login(email, password)
                .onSuccess {
                    // Email, avatar and plan are read back from the session store rather than from
                    // the login result.
                    _ui.update {
                        it.copy(
                            signInLoading = false,
                            signedIn = true,
                            userEmail = session.email,
                            userAvatar = session.avatar,
                            plan = session.plan,
                        )
                    }
                    // Refresh the profile so the plan comes from the server.
                    refreshProfile()
                }
                .onFailure { e -> _ui.update { it.copy(signInLoading = false, signInError = e.message ?: "Sign-in failed") } }
        }
    }

    /**
     * Follows the same flow as signIn, using an ID token instead of a password.
     */
    fun signInWithGoogle(idToken: String) {
        if (idToken.isBlank()) {
            _ui.update { it.copy(signInError = "Google sign-in returned no token. Try email and password.") }
            return
        }
        _ui.update { it.copy(signInLoading = true, signInError = null) }
        viewModelScope.launch {
            repository.googleLogin(idToken)
                .onSuccess {
                    _ui.update {
                        it.copy(
                            signInLoading = false,
                            signedIn = true,
                            userEmail = session.email,
                            userAvatar = session.avatar,
                            plan = session.plan,
                        )
                    }
                    // Refresh the profile so the plan comes from the server.
                    refreshProfile()
                }
                .onFailure { e -> _ui.update { it.copy(signInLoading = false, signInError = e.message ?: "Google sign-in failed") } }
        }
    }

    fun signOut() {
        session.clear()
        // The checkout fields are cleared along with the account fields, so no checkout reference
        // outlives the session. Scrape state is left untouched.
        _ui.update {
            it.copy(
                signedIn = false,
                userEmail = null,
                userAvatar = null,
                plan = null,
                premiumExpiresAt = null,
                isSubscriber = false,
                checkoutKind = null,
                checkoutHtml = null,
                checkoutRef = null,
                checkoutError = null,
            )
        }
    }

    /** Re-issues the same scrape, with the same job id, after the socket reconnects. */
    private fun resyncScrape() {
        // Does nothing unless a job id, URL and format are recorded; the category may be null and
        // is re-sent as it is.
        val id = currentJobId ?: return
        val url = jobUrl ?: return
        val format = jobFormat ?: return
        // This message stays until a Status event or a Progress event that carries a message
        // replaces it.
        _ui.update { it.copy(statusMessage = "Connection lost — reconnecting…") }
        viewModelScope.launch {
            repository.startScrape(url, format, jobCategory, id)
        }
    }

    private fun handleScrapeEvent(event: ScrapeEvent) {
        when (event) {
            is ScrapeEvent.StoreType -> _ui.update {
                // An unknown store type gives a null label while the currency is still set; for
                // example, "magento" shows no label.
                val label = when (event.type) {
                    "shopify" -> "Shopify"
                    "woocommerce" -> "WooCommerce"
                    "bigcartel" -> "Big Cartel"
                    else -> null
                }
                it.copy(storeLabel = label, currency = event.currency)
            }
            is ScrapeEvent.TotalCount -> _ui.update { it.copy(totalCount = event.count) }
            is ScrapeEvent.CategoryCount -> _ui.update { it.copy(categoryCount = event.count) }
            is ScrapeEvent.Progress -> _ui.update { current ->
                val total = event.siteTotal ?: current.totalCount
                // siteTotal overrides the known total only when it is not null. fetchedCount takes
                // the server's counter rather than the list size, so duplicates dropped by
                // mergeProducts do not lower it.
                val merged = mergeProducts(current.products, event.items)
                current.copy(
                    fetchedCount = event.current,
                    totalCount = total,
                    products = merged,
                    statusMessage = event.message ?: current.statusMessage,
                )
            }
            is ScrapeEvent.Status -> _ui.update { it.copy(statusMessage = event.message) }
            is ScrapeEvent.Finished -> {
                scraping = false
                currentJobId = null; jobUrl = null; jobFormat = null; jobCategory = null
                // The total falls back from the event's total to the known total to the exported
                // count. For example, with no totals and a count of 42, the total becomes 42.
                _ui.update {
                    it.copy(
                        phase = ScrapeUiState.Phase.FINISHED,
                        exportedCount = event.count,
                        totalCount = event.totalCount ?: it.totalCount ?: event.count,
                        downloadUrl = event.downloadUrl,
                        partial = event.partial,
                        partialReason = event.partialReason,
                        statusMessage = if (event.partial) "Partial export: ${event.partialReason ?: "some products could not be fetched"}" else "Export ready",
                    )
                }
            }
            is ScrapeEvent.Failure -> {
                scraping = false
                currentJobId = null; jobUrl = null; jobFormat = null; jobCategory = null
                // Products and counts are left in place, so items fetched before the failure stay
                // visible beside the error.
                _ui.update {
                    it.copy(
                        phase = ScrapeUiState.Phase.FAILED,
                        statusMessage = null,
                        errorTitle = failureTitle(event.code),
                        errorMessage = event.message,
                        errorCode = event.code,
                    )
                }
            }
        }
    }

    // Appends the incoming products, skipping any whose non-blank id is already in the list.
    private fun mergeProducts(existing: List<Product>, incoming: List<Product>): List<Product> {
        // Products added from the same batch count as known too. For example, existing ids [a,b]
        // and incoming [b,c,c,""] give [a,b,c,""], and blank ids are always appended because they
        // cannot be matched.
        val known = existing.toMutableList()
        incoming.forEach { product ->
            if (product.id.isBlank() || known.none { it.id == product.id }) known += product
        }
        return known
    }

    /**
     * A null or unlisted code gets the generic title.
     */
    private fun failureTitle(code: String?): String = when (code) {
        "no_store_api" -> "No product API found"
        "no_products" -> "No products found"
        "bot_protected" -> "This store blocks automated access"
        "connection_failed" -> "Could not connect to the store"
        "timeout" -> "The store took too long to respond"
        "rate_limited" -> "The store is rate limiting us"
        "access_denied" -> "The store blocked the request"
        "store_server_error" -> "The store server returned an error"
        else -> "The scrape failed"
    }

    /**
     * Any parse exception counts as invalid, and only the http and https protocols pass.
     */
    private fun isValidUrl(raw: String): Boolean = runCatching {
        val u = java.net.URL(raw.trim())
        u.protocol == "http" || u.protocol == "https"
    }.getOrDefault(false)

    /**
     * Falls back to "store" when parsing fails. startScrape calls this only after isValidUrl has
     * accepted the URL.
     */
    private fun hostOf(raw: String): String = runCatching {
        java.net.URL(raw.trim()).host
    }.getOrDefault("store")

    companion object {
        // Builds the view model from the app's repository and session store; a request for any
        // other class throws.
        fun factory(app: VelrotraApp): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // isAssignableFrom accepts ScrapeViewModel or one of its supertypes, so the
                // unchecked cast is to a type the new instance satisfies.
                if (modelClass.isAssignableFrom(ScrapeViewModel::class.java)) {
                    return ScrapeViewModel(app.repository, app.sessionStore) as T
                }
                throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
            }
        }
    }
}
