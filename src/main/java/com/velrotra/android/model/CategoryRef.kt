/*
 * Serializable holder for one name, which takes its default when decoded input omits it.
 */
package com.velrotra.android.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryRef(
    val name: String = ""
)
