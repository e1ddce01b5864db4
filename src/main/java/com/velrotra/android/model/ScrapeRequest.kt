package com.velrotra.android.model

import kotlinx.serialization.Serializable

/**
 * Body of a start-scrape request; null fields are left out of the JSON.
 */
@Serializable
data class ScrapeRequest(
    val url: String,
    val format: String,
    val socketId: String,
    val existingJobId: String? = null,
    val categoryId: String? = null,
    val categoryLabel: String? = null,
    val categoryCount: Long? = null,
)
