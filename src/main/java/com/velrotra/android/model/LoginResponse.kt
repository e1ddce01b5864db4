package com.velrotra.android.model

import kotlinx.serialization.Serializable

/**
 * Both fields default to null; a response without a token is refused by the caller.
 */
@Serializable
data class LoginResponse(
    val token: String? = null,
    val user: User? = null,
)
