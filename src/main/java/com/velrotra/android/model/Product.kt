/*
 * Turns a serializable product's price data into display text by scaling its minor-unit amount and
 * adding the currency code.
 */
package com.velrotra.android.model

import kotlin.math.pow
import kotlinx.serialization.Serializable

@Serializable
data class Product(
    @Serializable(with = StringOrNumberSerializer::class) val id: String = "",
    val name: String = "",
    val sku: String = "",
    val images: List<ImageRef> = emptyList(),
    val prices: Prices? = null,
    val categories: List<CategoryRef> = emptyList(),
) {
    fun displayPrice(): String {
        val p = prices ?: return ""
        // The first non-null of price, sale_price and regular_price is used; if none is set, the
        // result is empty.
        val raw = p.price ?: p.sale_price ?: p.regular_price ?: return ""
        if (raw.isBlank()) return ""
        // A non-numeric price is shown as it came, without the currency code
        val amount = raw.toDoubleOrNull()?.let { minorUnits ->
            minorUnits / 10.0.pow(p.currency_minor_unit ?: 2)
        } ?: return raw
        // The amount was divided by 10 to the power currency_minor_unit (default 2), so "1999"
        // becomes 19.99.
        val formatted = "%.2f".format(amount)
        val currency = p.currency_code ?: ""
        return if (currency.isNotBlank()) "$currency $formatted" else formatted
    }
}
