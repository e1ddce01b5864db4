package com.velrotra.android.ui

import com.velrotra.android.model.Category
import com.velrotra.android.model.ExportFormat
import com.velrotra.android.model.PayMethodsResponse
import com.velrotra.android.model.Product

/** UI state for the scrape flow. */
data class ScrapeUiState(
    val url: String = "",
    val format: ExportFormat = ExportFormat.WOOCOMMERCE,

    // Category selection.
    val categories: List<Category> = emptyList(),
    val selectedCategory: Category? = null,
    val categoriesLoading: Boolean = false,
    val storeType: String? = null,
    val startError: String? = null,

    // Scrape progress + results.
    val phase: Phase = Phase.IDLE,
    val statusMessage: String? = null,
    val storeLabel: String? = null,
    val currency: String? = null,
    val totalCount: Long? = null,
    val categoryCount: Long? = null,
    val fetchedCount: Long = 0,
    val products: List<Product> = emptyList(),
    val errorTitle: String? = null,
    val errorMessage: String? = null,
    val errorCode: String? = null,
    val downloadUrl: String? = null,
    val exportedCount: Long = 0,
    val partial: Boolean = false,
    val partialReason: String? = null,

    // Host of the entered URL.
    val urlHost: String = "",

    // Auth / account.
    val signedIn: Boolean = false,
    val userEmail: String? = null,
    val userAvatar: String? = null,
    val plan: String? = null,
    val premiumExpiresAt: String? = null,
    val isSubscriber: Boolean = false,
    // Sign-in progress.
    val signInLoading: Boolean = false,
    val signInError: String? = null,

    // Checkout.
    val payMethods: PayMethodsResponse? = null,
    val zarRate: Double? = null,
    val checkoutKind: String? = null,
    val checkoutHtml: String? = null,
    val checkoutRef: String? = null,
    val checkoutLoading: Boolean = false,
    val checkoutError: String? = null,
) {
    /** The finished export's file name: the last path segment of downloadUrl. */
    val exportFilename: String? get() = downloadUrl?.substringAfterLast('/')?.ifBlank { null }

    /**
     * The phase field defaults to IDLE, so a freshly built state is idle until a copy sets
     * SCRAPING, FINISHED or FAILED.
     */
    enum class Phase { IDLE, SCRAPING, FINISHED, FAILED }
}
