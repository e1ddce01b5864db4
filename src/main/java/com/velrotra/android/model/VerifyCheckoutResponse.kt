/*
 * Serializable response with one status string, which stays null when the key is absent.
 */
package com.velrotra.android.model

import kotlinx.serialization.Serializable

@Serializable
data class VerifyCheckoutResponse(
    val status: String? = null
)
