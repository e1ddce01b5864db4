package com.velrotra.android.model

import kotlinx.serialization.Serializable

/**
 * A store category; count is null when the store does not report one.
 */
@Serializable
data class Category(
    @Serializable(with = StringOrNumberSerializer::class) val id: String = "",
    val name: String = "",
    val count: Long? = null,
)
