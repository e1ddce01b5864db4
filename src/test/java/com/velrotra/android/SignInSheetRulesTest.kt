/*
 * Drives one SignInSheet through a series of account states and checks the texts it renders. The
 * sheet is composed once and reads every varying argument from the Compose state field account.
 * Each show call replaces that state and then reads the texts on screen, so setContent must run
 * before the first show. Expiry times are built relative to now in UTC, and the billed-amount
 * checks assume the default rate of 10.0.
 */
package com.velrotra.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import com.velrotra.android.model.PayMethod
import com.velrotra.android.model.PayMethodsResponse
import com.velrotra.android.ui.SignInSheet
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sheet's own rules, read off what it shows: pass expiry, plan labels, the billed amount's fallbacks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class SignInSheetRulesTest {
    @get:Rule
    val compose = createComposeRule()

    private data class Account(
        val plan: String? = null,
        val expires: String? = null,
        val subscriber: Boolean = false,
        val checkoutKind: String? = null,
        val payMethods: PayMethodsResponse? = null,
        val rate: Double? = 10.0,
    )

    /**
     * Backed by mutableStateOf, so assigning it recomposes the content set in the test instead of
     * needing a second setContent.
     */
    private var account by mutableStateOf(Account())

    private fun show(state: Account): List<String> {
        account = state
        return compose.texts()
    }

    /**
     * Formats a moment a whole number of hours from now as yyyy-MM-dd HH:mm:ss in UTC; negative
     * hours give a past time.
     */
    private fun utc(hoursFromNow: Long) = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        .format(Instant.now().plusSeconds(hoursFromNow * 3600).atOffset(ZoneOffset.UTC))

    @Test
    fun passExpiryPlanLabelsAndBilledAmountFallbacks() {
        compose.setContent {
            val a = account
            SignInSheet(
                onDismiss = {}, onSignIn = { _, _ -> }, onGoogleSignIn = {}, onSignOut = {}, onManageAccount = {},
                signedIn = true, userEmail = "a@example.com", userAvatar = null, plan = a.plan,
                premiumExpiresAt = a.expires, isSubscriber = a.subscriber, payMethods = a.payMethods, zarRate = a.rate,
                checkoutKind = a.checkoutKind, checkoutHtml = a.checkoutKind?.let { "<p>pay</p>" },
                checkoutLoading = false, checkoutError = null, onUpgrade = {}, onCheckoutFinished = {}, onCheckoutClose = {},
                loading = false, error = null,
            )
        }
        // An expiry 36 hours ahead shows 1 day left, and one 48 hours past shows 0 rather than a
        // negative count.
        assertTrue(show(Account("premium", utc(36))).contains("Export Pass · 1 day left"))
        assertTrue(show(Account("premium", utc(-48))).contains("Export Pass · 0 days left"))
        // An expiry outside that format, or a subscriber, gets the Premium label instead of the
        // pass countdown.
        assertTrue(show(Account("premium", "next week")).contains("Premium plan"))
        assertTrue(show(Account("premium", utc(36), subscriber = true)).contains("Premium plan"))
        assertTrue(show(Account(null)).contains("Free plan"))
        // An unrecognised plan name is labelled as free.
        assertTrue(show(Account("enterprise")).contains("Free plan"))
        assertTrue(show(Account("agency")).containsAll(listOf("Agency plan", "You're on the top plan. Enjoy the full catalog.")))

        // With the default rate 10.0, the pass's $19.00 shows as R190.00.
        assertTrue(show(Account(checkoutKind = "pass")).contains("You'll be billed R190.00 ($19.00)"))
        val odd = PayMethodsResponse(agency = PayMethod(amount = "forty"), subscription = PayMethod(amount = "5"))
        // The unparseable agency amount falls back to $39.00, or R390.00, while the subscription's
        // 5 is used as $5.00, or R50.00.
        assertTrue(show(Account(checkoutKind = "agency", payMethods = odd)).contains("You'll be billed R390.00 ($39.00)"))
        assertTrue(show(Account(checkoutKind = "subscription", payMethods = odd)).contains("You'll be billed R50.00 ($5.00)"))
        // An unknown checkout kind, or a missing rate, shows no billed line at all.
        assertFalse(show(Account(checkoutKind = "gift")).any { it.startsWith("You'll be billed") })
        assertFalse(show(Account(checkoutKind = "pass", rate = null)).any { it.startsWith("You'll be billed") })
    }
}
