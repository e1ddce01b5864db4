package com.velrotra.android.model

/** A backend call that failed, with the message to show. */
class ApiException(message: String) : Exception(message)
