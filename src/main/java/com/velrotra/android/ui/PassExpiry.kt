package com.velrotra.android.ui

/**
 * Visible only in this file; pairs a day count with its label.
 */
private data class PassExpiry(val daysLeft: Long, val dateLabel: String)
