/*
 * Defines the sealed set of events a scrape can report: status text, counts, batches of products
 * with progress, and a finished, failure or store-type result.
 */
package com.velrotra.android.model

/** Events reported during a scrape. */
sealed class ScrapeEvent {
    data class Status(val message: String) : ScrapeEvent()
    data class TotalCount(val count: Long) : ScrapeEvent()
    data class CategoryCount(val count: Long) : ScrapeEvent()
    /**
     * Each progress event carries its own batch of products, and siteTotal may be null while total
     * is always set.
     */
    data class Progress(
        val current: Long,
        val total: Long,
        val siteTotal: Long?,
        val items: List<Product>,
        val message: String? = null,
    ) : ScrapeEvent()
    data class Finished(
        val count: Long,
        val totalCount: Long?,
        val downloadUrl: String,
        val partial: Boolean,
        val partialReason: String?,
    ) : ScrapeEvent()
    data class Failure(
        val message: String,
        val code: String?,
    ) : ScrapeEvent()
    data class StoreType(val type: String?, val currency: String?) : ScrapeEvent()
}
