package com.velrotra.android.data

/** Where the Velrotra backend lives; the velrotra.baseUrl system property points runs and tests elsewhere. */
object ApiConfig {
    val BASE_URL: String get() = System.getProperty("velrotra.baseUrl") ?: "https://velrotra.com"
}
