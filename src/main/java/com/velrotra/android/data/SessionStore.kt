package com.velrotra.android.data

import android.content.Context

/** The signed-in session, kept in SharedPreferences so that a restart keeps it. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("velrotra_session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()
    var email: String?
        get() = prefs.getString("email", null)
        set(value) = prefs.edit().putString("email", value).apply()
    var avatar: String?
        get() = prefs.getString("avatar", null)
        set(value) = prefs.edit().putString("avatar", value).apply()
    var plan: String?
        get() = prefs.getString("plan", null)
        set(value) = prefs.edit().putString("plan", value).apply()

    val isSignedIn: Boolean get() = token != null

    fun clear() = prefs.edit().clear().apply()
}
