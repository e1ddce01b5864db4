/*
 * Exercises ScrapeRepository directly, without the UI: HTML entity decoding in scraped products,
 * the error text of failed calls, and how sign-in and profile replies write SessionStore. Each
 * test picks its backend, a MockWebServer queue or the stub backend scraping FakeStore, through
 * the velrotra.baseUrl property that ApiConfig reads.
 */
package com.velrotra.android

import androidx.test.core.app.ApplicationProvider
import com.velrotra.android.data.ScrapeRepository
import com.velrotra.android.data.SessionStore
import com.velrotra.android.model.ExportFormat
import com.velrotra.android.model.ScrapeEvent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ScrapeRepository's rules: entity decoding of scraped products, the message of a failed call. */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    /**
     * Every repository in this class writes through this store, so the assertions read what it
     * persisted.
     */
    private val session = SessionStore(ApplicationProvider.getApplicationContext())

    @Test
    fun scrapedProductsHaveTheirHtmlEntitiesDecoded() = runBlocking {
        System.setProperty("velrotra.baseUrl", StubBackend.url)
        val store = FakeStore()
        val repository = ScrapeRepository(session)
        // Starting UNDISPATCHED subscribes to events before startScrape runs, so an early Progress
        // event cannot be missed; it waits for a batch with more than one item.
        val batch = async(start = CoroutineStart.UNDISPATCHED) {
            repository.events.filterIsInstance<ScrapeEvent.Progress>().first { it.items.size > 1 }
        }
        // The first /odd product carries the entity-laden name, SKU and category checked below.
        repository.startScrape(store.url("/odd"), ExportFormat.WOOCOMMERCE, null).getOrThrow()
        val product = withTimeout(20_000) { batch.await() }.items.first()
        store.server.shutdown()
        // Named entities outside the known few, and numbers too long for a character, stay as written.
        assertEquals("Café <Mug> — &copy; &#99999999999;", product.name)
        assertEquals("M&1", product.sku)
        assertEquals("Kitchen & Dining", product.categories.single().name)
    }

    @Test
    fun failedCallsShowTheServerTextElseAMessageForTheStatus() = runBlocking {
        val backend = MockWebServer()
        // Four replies, used in order by the four logins: a JSON error body, an HTML 401, a 429
        // with no body and an HTML 503.
        backend.enqueue(MockResponse().setResponseCode(500).setBody("""{"error":"Store is on fire"}"""))
        backend.enqueue(MockResponse().setResponseCode(401).setBody("<html>Unauthorized</html>"))
        backend.enqueue(MockResponse().setResponseCode(429))
        backend.enqueue(MockResponse().setResponseCode(503).setBody("<html>Busy</html>"))
        System.setProperty("velrotra.baseUrl", backend.url("").toString().trimEnd('/'))
        val repository = ScrapeRepository(session)
        // Each login consumes the next queued reply, and exceptionOrNull yields the failure's
        // message, or null if a login succeeded.
        val messages = List(4) { repository.login("a@example.com", "secret").exceptionOrNull()?.message }
        backend.shutdown()
        // Expected: a JSON error field wins; otherwise 401 and 429 have fixed texts and any other
        // status falls back to its code.
        assertEquals(
            listOf(
                "Store is on fire",
                "Your session has expired. Sign in again.",
                "The server is busy processing other scrapes right now. Please try again in a moment.",
                "Request failed (HTTP 503)",
            ),
            messages,
        )
    }

    @Test
    fun signInAndProfileCallsWriteTheSession() = runBlocking {
        val backend = MockWebServer()
        // Four replies, in order: a full sign-in, a reply without a token, a Google sign-in with
        // no user, and a profile.
        backend.enqueue(MockResponse().setBody("""{"token":"t1","user":{"plan":"premium","avatar":"http://a/1.png"}}"""))
        backend.enqueue(MockResponse().setBody("""{"user":{"email":"new@example.com"}}"""))
        backend.enqueue(MockResponse().setBody("""{"token":"t2","user":null}"""))
        backend.enqueue(MockResponse().setBody("""{"user":{"plan":"agency"}}"""))
        System.setProperty("velrotra.baseUrl", backend.url("").toString().trimEnd('/'))
        val repository = ScrapeRepository(session)

        // The stored email is the typed one, trimmed; token, avatar and plan come from the reply.
        repository.login(" typed@example.com ", "pw").getOrThrow()
        assertEquals(listOf("t1", "typed@example.com", "http://a/1.png", "premium"), stored())
        // A reply without a token fails with this message and leaves every stored field as it was.
        assertEquals("Sign-in response was missing a token", repository.login("x@example.com", "pw").exceptionOrNull()?.message)
        assertEquals(listOf("t1", "typed@example.com", "http://a/1.png", "premium"), stored())
        repository.googleLogin("jwt").getOrThrow()
        // With user null the new token is kept, the email is stored empty, and avatar and plan are
        // cleared.
        assertEquals(listOf("t2", "", null, null), stored())
        session.email = "kept@example.com"
        // fetchMe keeps the stored email when the reply omits it and only updates the plan; the
        // avatar stays null.
        repository.fetchMe().getOrThrow()
        assertEquals(listOf("t2", "kept@example.com", null, "agency"), stored())
        // Skips the three sign-in requests so the fourth, fetchMe's, is checked for a Bearer
        // header carrying the latest token.
        repeat(3) { backend.takeRequest() }
        assertEquals("Bearer t2", backend.takeRequest().getHeader("Authorization"))
        backend.shutdown()
    }

    private fun stored() = listOf(session.token, session.email, session.avatar, session.plan)
}
