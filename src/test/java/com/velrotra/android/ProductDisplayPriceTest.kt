/*
 * Checks Product.displayPrice: price text in minor units, the currency prefix and its fallbacks.
 */
package com.velrotra.android

import com.velrotra.android.model.Prices
import com.velrotra.android.model.Product
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class ProductDisplayPriceTest {
    private fun price(price: String?, currency: String? = "USD", minor: Int? = 2, sale: String? = null): String {
        // Fixed to US so the expected strings do not depend on the JVM's default locale.
        Locale.setDefault(Locale.US)
        return Product(prices = Prices(price, sale_price = sale, currency_code = currency, currency_minor_unit = minor)).displayPrice()
    }

    @Test
    fun displayPriceReadsMinorUnitsAndFallsBackAsDocumented() {
        assertEquals("USD 19.99", price("1999"))
        // minor = 3 turns 1500 into 1.5, still shown with two decimals.
        assertEquals("USD 1.50", price("1500", minor = 3))
        assertEquals("USD 19.99", price("1999", minor = null))
        assertEquals("19.99", price("1999", currency = null))
        assertEquals("USD 12.00", price(null, sale = "1200"))
        assertEquals("", price(" ", sale = "1200"))
        assertEquals("Call us", price("Call us"))
        assertEquals("", Product().displayPrice())
    }
}
