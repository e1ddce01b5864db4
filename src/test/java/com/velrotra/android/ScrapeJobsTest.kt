/*
 * Runs the app end to end under Robolectric: a FakeStore URL is typed, the stub backend scrapes
 * it, and the screen shows categories, progress, errors, results and downloads. FakeStore records
 * every path it is asked for, and tests count those paths to prove how many requests ran. Its gate
 * holds later pages so progress can be checked midway. In the reconnect tests DropProxy sits
 * between app and backend to cut connections. Teardown closes the activity, then releases any held
 * gate before shutting down the store server.
 */
package com.velrotra.android

import android.app.DownloadManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CountDownLatch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 2 and 4 to 8: the app scrapes [FakeStore] through the stub backend, as a user runs it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
class ScrapeJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * A fresh MockWebServer store per test, started on construction.
     */
    private val store = FakeStore()

    @After
    fun stopStore() {
        closeApps()
        // Releasing the gate first lets a dispatcher thread still held in await return before the
        // server shuts down.
        store.gate?.countDown()
        store.server.shutdown()
    }

    /**
     * Replaces the whole field, so each call sets the URL from scratch and typing alone can
     * trigger the category lookup.
     */
    private fun typeUrl(url: String) = compose.onNodeWithText("Store URL").performTextReplacement(url)

    private fun scrape(url: String) {
        typeUrl(url)
        compose.onNodeWithText("Scrape store").performClick()
    }

    private fun assertShown(vararg texts: String) = texts.forEach { assertTrue(it, compose.shows(it)) }

    @Test
    fun storeUrlLoadsCategoriesAndTextWithoutSchemeClearsThem() {
        launchApp()
        // Typing a store URL, without pressing Scrape, loads its categories.
        typeUrl(store.url("/s25"))
        compose.waitFor("Scrape one category, or leave blank for the whole store.")
        compose.onNodeWithContentDescription("Open categories").performClick()
        // Categories are listed as name (count) from FakeStore's fixed pair, below an Entire store
        // choice.
        assertShown("Entire store", "Hats (3)")
        compose.onNodeWithText("Shoes (12)").performClick()
        compose.waitFor("Shoes (12)")
        // Text without a scheme must clear the chosen category without any further store request,
        // shown by the path count not changing.
        val calls = store.paths.size
        typeUrl("shop.example.com")
        compose.waitFor("Could not detect the store platform. You can still try the scrape.")
        assertFalse(compose.shows("Shoes (12)"))
        assertEquals(calls, store.paths.size)
    }

    @Test
    fun guestScrapeShowsLiveProgressThenThePartialExport() {
        // Holding page two keeps the scrape running after the first page, so the mid-scrape header
        // and store total can be checked.
        store.gate = CountDownLatch(1)
        launchApp()
        scrape(store.url("/s25"))
        compose.waitFor("WooCommerce · ZAR")
        assertShown("Store total", "25")
        store.gate!!.countDown()
        // With 25 products, the guest limit of 10 ends the export at 10 of 25.
        compose.waitFor("10 of 25 products exported.")
        // Product 1's entities decode to Tom & Jerry – Tee; 199 minor units show as ZAR 1.99, and
        // product 2's sale price 1500 shows as ZAR 15.00.
        assertShown(
            "Partial export (hit your product limit). Upgrade for the full catalog.",
            "Tom & Jerry – Tee", "SKU-1 · Shirts", "ZAR 1.99", "ZAR 15.00", "Product 10", "Products (10)",
        )
        // Products past the limit must not be listed.
        assertFalse(compose.shows("Product 11"))
    }

    @Test
    fun invalidUrlShowsTheUrlErrorInsteadOfStarting() {
        launchApp()
        scrape("shop example")
        compose.waitFor("Enter a valid store URL, e.g. https://shop.example.com")
        assertShown("Export your store's catalog")
        // An invalid URL is refused before any request reaches the store.
        assertTrue(store.paths.isEmpty())
    }

    @Test
    fun storeWithoutStoreApiFailsAndTryAgainRunsItAgain() {
        launchApp()
        scrape(store.url("/nostore"))
        compose.waitFor("No product API found")
        assertShown("This store has no public WooCommerce Store API.")
        // Counts /products probes before Try again; the retry must add exactly one.
        val probes = store.paths.count { it.endsWith("/products") }
        compose.onNodeWithText("Try again").performClick()
        compose.waitUntil(20_000) { store.paths.count { it.endsWith("/products") } == probes + 1 }
        compose.waitFor("No product API found")
    }

    @Test
    fun downloadHandsTheExportOfTheChosenFormatToDownloadManager() {
        launchApp()
        // Excel is chosen before scraping, so the export handed over is an .xlsx.
        compose.onNodeWithText("Excel (.xlsx)").performClick()
        scrape(store.url("/s4"))
        compose.waitFor("4 products exported.")
        compose.onNodeWithText("Download ", substring = true).performClick()
        compose.waitFor("Download started")
        val manager = ApplicationProvider.getApplicationContext<VelrotraApp>().getSystemService(DownloadManager::class.java)
        val request = shadowOf(shadowOf(manager).getRequest(0))
        val url = request.uri.toString()
        // The download is the backend's /api/download path with a hex id and the .xlsx extension;
        // its description is a velrotra_localhost_ file name ending in a number.
        assertTrue(url, url.matches(Regex(Regex.escape(StubBackend.url) + "/api/download/[-0-9a-f]+\\.xlsx")))
        assertTrue(request.description.matches(Regex("velrotra_localhost_\\d+\\.xlsx")))
        val bytes = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        // An .xlsx is a zip archive, and zip files begin with the bytes PK.
        assertEquals("PK", String(bytes, 0, 2))
    }

    @Test
    fun scrapeAnotherStoreReturnsToTheIdleForm() {
        launchApp()
        scrape(store.url("/s4"))
        compose.waitFor("4 products exported.")
        compose.onNodeWithText("Scrape another store").performClick()
        compose.waitFor("Export your store's catalog")
        // Neither the old results nor the export panel may remain on the idle form.
        assertFalse(compose.shows("Product 3"))
        assertFalse(compose.shows("Export ready"))
    }

    @Test
    fun reconnectMidScrapeSendsTheSameJobAgainAndTheScrapeFinishes() {
        // Routes the app's backend traffic through DropProxy so the test can cut it mid-scrape.
        DropProxy(StubBackend.url).use { proxy ->
            store.gate = CountDownLatch(1)
            launchApp(proxy.url)
            scrape(store.url("/s25"))
            compose.waitFor("WooCommerce · ZAR")
            // Cutting every connection while page two is held forces a reconnect before the scrape
            // can finish.
            proxy.dropAll()
            compose.waitFor("Connection lost — reconnecting…")
            store.gate!!.countDown()
            compose.waitFor("10 of 25 products exported.")
        }
        // Two pages, each asked once: the re-sent id re-attached the running job instead of starting one.
        assertEquals(2, store.paths.count { it.endsWith("/products") })
    }

    @Test
    fun scrapeStartedWhileTheSocketReconnectsWaitsForTheNewConnection() {
        DropProxy(StubBackend.url).use { proxy ->
            launchApp(proxy.url)
            scrape(store.url("/s4"))
            compose.waitFor("4 products exported.")
            compose.onNodeWithText("Scrape another store").performClick()
            val reconnect = CountDownLatch(1)
            // New connections now wait on this latch before they reach the backend.
            proxy.hold = reconnect
            val before = proxy.accepted
            proxy.dropAll()
            // A rise in accepted shows the app has opened its new connection, which is now held at
            // the proxy.
            compose.waitUntil(20_000) { proxy.accepted > before }
            // Clearing hold affects only later connections; the one already accepted keeps the
            // latch it captured.
            proxy.hold = null
            // This scrape starts while the socket is still held, then the connection is let
            // through after a one-second sleep.
            scrape(store.url("/s25"))
            Thread.sleep(1_000)
            reconnect.countDown()
            compose.waitFor("10 of 25 products exported.")
        }
        // The progress went to the new connection, not to the dropped one.
        assertTrue(compose.shows("Products (10)"))
    }

    @Test
    fun repeatedProductIdsShowOnceAndBlankIdsAllShow() {
        launchApp()
        scrape(store.url("/odd"))
        compose.waitFor("4 products exported.")
        // Three entries are listed: id 5, sent once as a number and once as a string, appears
        // once, while both blank-id products stay.
        assertShown("Products (3)", "No id A", "No id B")
        assertFalse(compose.shows("Repeat of five"))
    }
}
