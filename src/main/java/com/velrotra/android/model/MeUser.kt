/*
 * Serializable user profile whose properties all have defaults, so keys missing from the input
 * decode to null or false.
 */
package com.velrotra.android.model

import kotlinx.serialization.Serializable

@Serializable
data class MeUser(
    val email: String? = null,
    val plan: String? = null,
    val avatar: String? = null,
    val name: String? = null,
    val premiumExpiresAt: String? = null,
    val isSubscriber: Boolean = false,
)
