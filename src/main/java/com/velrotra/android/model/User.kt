/*
 * Serializable user profile; all four fields default to null, so JSON missing any key still
 * decodes.
 */
package com.velrotra.android.model

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val email: String? = null,
    val plan: String? = null,
    val avatar: String? = null,
    val name: String? = null
)
