package com.velrotra.android.model

import kotlinx.serialization.Serializable

/**
 * storeType is null when the platform could not be detected.
 */
@Serializable
data class CategoriesResponse(
    val categories: List<Category> = emptyList(),
    val storeType: String? = null,
)
