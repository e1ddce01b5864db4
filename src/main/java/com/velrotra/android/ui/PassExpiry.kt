package com.velrotra.android.ui

/**
 * Visible within the module (SignInSheet.kt reads it); pairs a day count with its label.
 */
internal data class PassExpiry(val daysLeft: Long, val dateLabel: String)
