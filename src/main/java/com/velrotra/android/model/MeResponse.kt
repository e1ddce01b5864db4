/*
 * Profile reply; user stays null when the body omits it.
 */
package com.velrotra.android.model

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: MeUser? = null,
)
