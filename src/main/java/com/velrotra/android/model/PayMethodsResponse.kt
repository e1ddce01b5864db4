/*
 * Holds up to three optional payment methods; any key missing from the decoded data becomes null.
 */
package com.velrotra.android.model

import kotlinx.serialization.Serializable

@Serializable
data class PayMethodsResponse(
    val subscription: PayMethod? = null,
    val agency: PayMethod? = null,
    val pass: PayMethod? = null,
)
