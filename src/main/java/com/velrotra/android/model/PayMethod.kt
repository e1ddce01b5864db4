/*
 * Serializable record of amount, feeds and days, each decoding to null when absent.
 */
package com.velrotra.android.model

import kotlinx.serialization.Serializable

@Serializable
data class PayMethod(
    val amount: String? = null,
    val feeds: Long? = null,
    val days: Long? = null,
)
