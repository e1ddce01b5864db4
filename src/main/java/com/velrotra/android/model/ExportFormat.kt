/*
 * Each export choice pairs a display label, an API value and a file extension.
 */
package com.velrotra.android.model

enum class ExportFormat(val label: String, val apiValue: String, val extension: String) {
    WOOCOMMERCE("WooCommerce CSV", "woocommerce", "csv"),
    SHOPIFY("Shopify CSV", "shopify", "csv"),
    EXCEL("Excel (.xlsx)", "excel", "xlsx")
}
