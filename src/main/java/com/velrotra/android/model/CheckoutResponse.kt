/*
 * Serializable holder for an optional form HTML string and reference, each null when absent from
 * decoded input.
 */
package com.velrotra.android.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutResponse(
    val formHtml: String? = null,
    val ref: String? = null
)
