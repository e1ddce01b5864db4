/*
 * Serializable holder for one optional error message, null when decoded input has no error field.
 */
package com.velrotra.android.model

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String? = null
)
