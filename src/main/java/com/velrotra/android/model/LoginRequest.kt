/*
 * Body of an email sign-in call, holding both typed fields.
 */
package com.velrotra.android.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
)
