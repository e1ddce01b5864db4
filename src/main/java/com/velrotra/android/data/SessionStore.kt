package com.velrotra.android.data

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The signed-in session, kept in SharedPreferences so that a restart keeps it. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("velrotra_session", Context.MODE_PRIVATE)

    var token by stored()
    var email by stored()
    var avatar by stored()
    var plan by stored()

    val isSignedIn: Boolean get() = token != null

    fun clear() = prefs.edit().clear().apply()

    /** A String? kept under the property's own name. */
    private fun stored() = object : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): String? = prefs.getString(property.name, null)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) =
            prefs.edit().putString(property.name, value).apply()
    }
}
