/*
 * Drives the whole app under Robolectric against the stub backend to check account flows: email
 * and Google sign-in, the account sheet, checkout upgrades, the account web page and a session
 * kept across a restart. Each test launches MainActivity with launchApp and works the Compose UI
 * through helpers that open the sheet and sign in. After each test every launched activity is
 * closed. A shadow of the platform CredentialManager replaces the device's credential provider,
 * and each test sets its reply through a static field before clicking Google sign-in.
 */
package com.velrotra.android

import android.net.Uri
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Jobs 9 to 14: sign-in, account, upgrade, account page and a kept session, through the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp", shadows = [AccountJobsTest.DeviceCredentials::class])
class AccountJobsTest {
    /**
     * The empty rule starts no activity itself; launchApp starts one and the rule finds whatever
     * Compose content is on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Runs closeApps after every test, so no MainActivity from one test is still running in the
     * next.
     */
    @After
    fun close() = closeApps()

    /** Stands in for the device's credential provider: answers getCredential with [answer]. */
    @Implements(android.credentials.CredentialManager::class, minSdk = 34)
    class DeviceCredentials {
        // Takes the place of getCredential on API 34 and up. It posts answer's outcome on the
        // given executor: a success goes to onResult, and a failure, cast to
        // GetCredentialException, goes to onError.
        @Implementation
        fun getCredential(
            context: android.content.Context,
            request: android.credentials.GetCredentialRequest,
            cancel: CancellationSignal?,
            executor: Executor,
            callback: OutcomeReceiver<android.credentials.GetCredentialResponse, android.credentials.GetCredentialException>,
        ) = executor.execute { answer.fold({ callback.onResult(it) }, { callback.onError(it as android.credentials.GetCredentialException) }) }

        companion object {
            /**
             * Shared static reply read on every getCredential call; a test must set it before the
             * Google button is clicked, or the click gets this default failure.
             */
            var answer: Result<android.credentials.GetCredentialResponse> = Result.failure(IllegalStateException())
        }
    }

    /**
     * Each missing text fails with that text as the assertion message.
     */
    private fun assertShown(vararg texts: String) = texts.forEach { assertTrue(it, compose.shows(it)) }

    /**
     * Clickable nodes with the exact text Sign in, in tree order. openSheet opens the sheet with
     * the first match and signIn submits with the last, so the two uses depend on that order.
     */
    private fun signInButtons() = compose.onAllNodes(hasText("Sign in") and hasClickAction())

    /**
     * Picks the way in from the status line: once the signed-in text shows, the Account icon opens
     * the sheet; otherwise the first Sign in button does.
     */
    private fun openSheet() = if (compose.shows("Signed in. Your plan limits apply.")) {
        compose.onNodeWithContentDescription("Account").performClick()
    } else {
        signInButtons().onFirst().performClick()
    }

    /**
     * Fills the fields by their labels and submits without waiting, so each caller waits for the
     * text that the result should bring.
     */
    private fun signIn(email: String, password: String) {
        openSheet()
        compose.onNodeWithText("Email").performTextReplacement(email)
        compose.onNodeWithText("Password").performTextReplacement(password)
        signInButtons().onLast().performClick()
    }

    /**
     * The signed-in status must show before the sheet is reopened, because openSheet only picks
     * the Account icon then; Manage account marks the account view as loaded.
     */
    private fun signInAndOpenAccount(email: String, password: String) {
        signIn(email, password)
        compose.waitFor("Signed in. Your plan limits apply.")
        openSheet()
        compose.waitFor("Manage account")
    }

    /**
     * One sheet, three tries: blank fields, a wrong password, then free-pass. Only the last closes
     * the sheet, and that shows as Continue with Google no longer being on screen.
     */
    @Test
    fun emailSignInClosesTheSheetAndShowsErrorsForBlankAndWrongInput() {
        launchApp()
        // Both fields blank should give the local prompt, not a backend reply.
        signIn("", "")
        compose.waitFor("Enter your email and password")
        compose.onNodeWithText("Email").performTextReplacement("free@example.com")
        compose.onNodeWithText("Password").performTextReplacement("nope")
        signInButtons().onLast().performClick()
        compose.waitFor("Wrong email or password")
        compose.onNodeWithText("Password").performTextReplacement("free-pass")
        signInButtons().onLast().performClick()
        compose.waitFor("Signed in. Your plan limits apply.")
        assertFalse(compose.shows("Continue with Google"))
    }

    @Test
    fun googleSignInSendsTheDeviceIdTokenAndShowsAProviderError() {
        val claims = """{"email":"gwen@example.com","name":"Gwen"}"""
        // A three-part token in JWT shape: header, claims and a literal sig part, each
        // base64url-encoded without padding and joined by dots. It carries no real signature.
        val jwt = listOf("""{"alg":"RS256"}""", claims, "sig").joinToString(".") {
            Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray())
        }
        // The first click meets a provider failure of type TYPE_NO_CREDENTIAL; the sheet should
        // show its message after the Google sign-in failed prefix.
        DeviceCredentials.answer = Result.failure(
            android.credentials.GetCredentialException(android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL, "No accounts on this device")
        )
        launchApp()
        openSheet()
        compose.onNodeWithText("Continue with Google").performClick()
        compose.waitFor("Google sign-in failed: No accounts on this device")
        // For the second click the shadow returns a GoogleIdTokenCredential, wrapped as a platform
        // Credential with the same type and data bundle, so the app reads the token from it.
        val google = GoogleIdTokenCredential.Builder().setId("gwen@example.com").setIdToken(jwt).build()
        DeviceCredentials.answer = Result.success(
            android.credentials.GetCredentialResponse(android.credentials.Credential(google.type, google.data))
        )
        compose.onNodeWithText("Continue with Google").performClick()
        compose.waitFor("Signed in. Your plan limits apply.")
        // After Google sign-in the sheet is reopened through the Account icon to check the stored
        // email and the Free plan.
        openSheet()
        compose.waitFor("gwen@example.com")
        assertShown("Free plan")
    }

    @Test
    fun accountShowsInitialPlanAndPassDaysAndSignsOut() {
        launchApp()
        signInAndOpenAccount("free@example.com", "free-pass")
        // Expected account view for the free user: the email, the single letter F and Free plan.
        assertShown("free@example.com", "F", "Free plan")
        compose.onNodeWithText("Sign out").performClick()
        // After sign out the status line goes back to the guest text.
        compose.waitFor("Not signed in. Guest scrapes export up to 10 products.")
        signInAndOpenAccount("pass@example.com", "pass-pass")
        // Expected days left, computed as whole days from now until 2099-06-15T12:00Z (toDays
        // truncates), so the number follows the date the test runs on.
        val days = Duration.between(Instant.now(), Instant.parse("2099-06-15T12:00:00Z")).toDays()
        compose.waitFor("Export Pass · $days days left")
        assertShown("Until Jun 15, 2099 · does not renew")
        // Sign out ends in the signed-out sheet: reopening it offers Continue with Google again.
        compose.onNodeWithText("Sign out").performClick()
        openSheet()
        compose.waitFor("Continue with Google")
    }

    @Test
    fun upgradeOpensTheCheckoutThatOnlyAPaidReturnCloses() {
        launchApp()
        signInAndOpenAccount("buyer@example.com", "buyer-pass")
        // Plan prices and pass terms that the account view must list for this user.
        assertShown("$12.99/mo", "$49.00/mo", "30 live feeds · many stores", "$24.00", "5 days of Premium limits, one-off")
        // The first clickable Upgrade opens checkout; the billed line checked next belongs to the
        // $12.99 plan.
        compose.onAllNodes(hasText("Upgrade") and hasClickAction()).onFirst().performClick()
        compose.waitFor("Secure checkout")
        assertShown("You'll be billed R233.82 ($12.99)")
        // The checkout page is the WebView in the topmost window, and its form HTML was loaded
        // with the backend URL as its base.
        val page = findWebView()
        val form = shadowOf(page).lastLoadDataWithBaseURL
        assertEquals(StubBackend.url, form.baseUrl)
        // The payment reference is read from the payment-success return link in the form; \w+
        // stops at the first character that is not a word character.
        val ref = Regex("payment-success\\?ref=(\\w+)").find(form.data)!!.groupValues[1]
        // Plays the WebView navigating to the return URL. The assertion requires
        // shouldOverrideUrlLoading to return true, meaning the app handles the navigation itself.
        fun returnFromPayment() = assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("${StubBackend.url}/payment-success?ref=$ref")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }))
        // A return before payment must leave checkout open: after a one-second sleep and an idle
        // UI, Secure checkout still shows.
        returnFromPayment()
        Thread.sleep(1_000)
        compose.waitForIdle()
        assertShown("Secure checkout")
        // Marks the reference paid in the stub backend; the next return should then switch the
        // plan to Premium and close checkout.
        StubBackend.post("/stub/pay?ref=$ref")
        returnFromPayment()
        compose.waitFor("Premium plan")
        assertFalse(compose.shows("Secure checkout"))
        // A second checkout closed with its Close button returns to the account view without any
        // payment.
        compose.onAllNodes(hasText("Upgrade") and hasClickAction()).onFirst().performClick()
        compose.waitFor("Secure checkout")
        compose.onNodeWithText("Close").performClick()
        compose.waitFor("Manage account")
        assertFalse(compose.shows("Secure checkout"))
    }

    @Test
    fun manageAccountLoadsTheAccountPageWithTheSessionCookie() {
        launchApp()
        signInAndOpenAccount("agency@example.com", "agency-pass")
        compose.onNodeWithText("Manage account").performClick()
        // The account page has replaced the sheet's account view once Manage account still shows
        // but Sign out is gone.
        compose.waitUntil(10_000) { compose.shows("Manage account") && !compose.shows("Sign out") }
        // The WebView's last load must be the backend's /account page.
        assertEquals("${StubBackend.url}/account", shadowOf(findWebView()).lastLoadedUrl)
        // The session token must be set as a token cookie for the backend URL, with no other
        // cookies, before the page loads.
        val cookie = CookieManager.getInstance().getCookie(StubBackend.url)
        val token = ApplicationProvider.getApplicationContext<VelrotraApp>().sessionStore.token
        assertEquals("token=$token", cookie)
        // Fetches the same page outside the app with that cookie to check that the backend signs
        // it in as the account's user.
        val page = OkHttpClient().newCall(Request.Builder().url("${StubBackend.url}/account").header("Cookie", cookie).build())
            .execute().use { it.body!!.string() }
        assertTrue(page, page.contains("Signed in as agency@example.com"))
    }

    @Test
    fun afterARestartTheSessionIsKeptAndThePlanComesFromTheServer() {
        val first = launchApp()
        signIn("premium@example.com", "premium-pass")
        compose.waitFor("Signed in. Your plan limits apply.")
        // The application, and with it its SessionStore, outlives the closed activity, so the plan
        // cleared next is what the second launch finds.
        first.close()
        // With the cached plan cleared, Premium plan can only appear if the new launch fetches the
        // plan from the server using the kept token.
        ApplicationProvider.getApplicationContext<VelrotraApp>().sessionStore.plan = null // a stale cached plan
        launchApp()
        compose.waitFor("Signed in. Your plan limits apply.")
        openSheet()
        compose.waitFor("Premium plan")
        assertShown("premium@example.com")
    }
}
