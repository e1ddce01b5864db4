/*
 * Carries three price amounts as strings read through a custom serializer, plus currency code and
 * minor unit; every field is optional and defaults to null.
 */
package com.velrotra.android.model

import kotlinx.serialization.Serializable

@Serializable
data class Prices(
    @Serializable(with = StringOrNumberSerializer::class)
    val price: String? = null,
    @Serializable(with = StringOrNumberSerializer::class)
    val regular_price: String? = null,
    @Serializable(with = StringOrNumberSerializer::class)
    val sale_price: String? = null,
    val currency_code: String? = null,
    val currency_minor_unit: Int? = null
)
