/*
 * Serializable holder for an exchange rate; a missing rate field decodes to null.
 */
package com.velrotra.android.model

import kotlinx.serialization.Serializable

@Serializable
data class ExchangeRateResponse(
    val rate: Double? = null
)
