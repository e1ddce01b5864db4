/*
 * Serializable request with one required credential string, which has no default value.
 */
package com.velrotra.android.model

import kotlinx.serialization.Serializable

@Serializable
data class GoogleLoginRequest(
    val credential: String
)
