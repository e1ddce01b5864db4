/*
 * Serializable image reference whose src takes its default when absent from input.
 */
package com.velrotra.android.model

import kotlinx.serialization.Serializable

@Serializable
data class ImageRef(
    val src: String = ""
)
