package com.velrotra.android

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.core.view.children
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** The stub backend (stubs/server.js), started once per test JVM on a free loopback port. */
object StubBackend {
    val url: String by lazy {
        val process = ProcessBuilder("node", File("stubs/server.js").absolutePath)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine() ?: error("stub backend did not start")
        "http://127.0.0.1:" + line.removePrefix("PORT ").trim()
    }

    fun post(path: String): String = OkHttpClient().newCall(
        Request.Builder().url(url + path).post(ByteArray(0).toRequestBody()).build()
    ).execute().use { it.body!!.string() }
}

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** Launches MainActivity as the launcher does, its backend at [baseUrl] (the setting ApiConfig reads). */
fun launchApp(baseUrl: String = StubBackend.url): ActivityScenario<MainActivity> {
    System.setProperty("velrotra.baseUrl", baseUrl)
    return ActivityScenario.launch(MainActivity::class.java).also { launched += it }
}

/** Closes what [launchApp] started, so that no activity outlives its test. */
fun closeApps() {
    launched.forEach { it.close() }
    launched.clear()
}

fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) =
    waitUntil(20_000) { shows(text, substring) }

/** Every text on the screen, in tree order. */
fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** The WebView in the topmost window that has one (the sheet's, else the activity's). */
fun findWebView(): WebView {
    fun View.find(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find() }
    return WindowManagerGlobal.getInstance().windowViews.reversed().firstNotNullOf { it.find() }
}

/** The activity's window as Robolectric's native graphics draw it (needs GraphicsMode NATIVE). */
fun screenshot(activity: Activity): Bitmap {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    var result = -1
    PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    return bitmap
}

/**
 * A WooCommerce store's Store API on MockWebServer: /s<N> sells N products (ZAR, minor units 2;
 * product 1 has HTML entities in its name, product 2 is on sale), /odd the products of [ODD_PRODUCTS];
 * any other path has no Store API. [gate], when set, holds every page request after the first.
 */
class FakeStore : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val paths: MutableList<String> = CopyOnWriteArrayList()
    @Volatile var gate: CountDownLatch? = null

    fun url(path: String): String = server.url(path).toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        paths += url.encodedPath
        val store = Regex("^/(s\\d+|odd)/wp-json/wc/store/v1/products").find(url.encodedPath)?.groupValues?.get(1)
            ?: return MockResponse().setResponseCode(404)
        if (url.encodedPath.endsWith("/categories")) {
            return json("""[{"id":7,"name":"Shoes","count":12},{"id":8,"name":"Hats","count":3}]""", 2)
        }
        val products = if (store == "odd") ODD_PRODUCTS else (1..store.drop(1).toInt()).map(::product)
        val perPage = url.queryParameter("per_page")!!.toInt()
        val page = url.queryParameter("page")?.toInt() ?: 1
        if (page > 1) gate?.await(20, TimeUnit.SECONDS)
        return json(products.drop((page - 1) * perPage).take(perPage).joinToString(",", "[", "]"), products.size)
    }

    private fun json(body: String, total: Int) = MockResponse()
        .setHeader("Content-Type", "application/json").setHeader("X-WP-Total", total).setBody(body)

    private fun product(i: Int): String {
        val name = if (i == 1) "Tom &amp; Jerry &#8211; Tee" else "Product $i"
        val price = if (i == 2) """"price":"1500","regular_price":"2000","sale_price":"1500"""" else """"price":"${i}99""""
        return """{"id":$i,"name":"$name","sku":"SKU-$i","categories":[{"name":"Shirts"}],
            "prices":{$price,"currency_code":"ZAR","currency_minor_unit":2}}"""
    }

    companion object {
        val ODD_PRODUCTS = listOf(
            """{"id":5,"name":"Caf&#233; &lt;Mug&gt; &#x2014; &copy; &#99999999999;","sku":"M&amp;1","categories":[{"name":"Kitchen &amp; Dining"}]}""",
            """{"id":"5","name":"Repeat of five"}""",
            """{"id":"","name":"No id A"}""",
            """{"id":"","name":"No id B"}""",
        )
    }
}

/** A loopback TCP proxy to [target]; [dropAll] cuts every open connection, as a network drop would. */
class DropProxy(target: String) : Closeable {
    private val to = URI(target)
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val open: MutableList<Socket> = CopyOnWriteArrayList()
    val url = "http://127.0.0.1:${server.localPort}"
    /** While set, a new connection waits for it before it reaches the target. */
    @Volatile var hold: CountDownLatch? = null
    @Volatile var accepted = 0

    init {
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                val held = hold
                accepted++
                thread(isDaemon = true) {
                    held?.await(20, TimeUnit.SECONDS)
                    val upstream = Socket(to.host, to.port)
                    open += listOf(client, upstream)
                    pump(client, upstream)
                    pump(upstream, client)
                }
            }
        }
    }

    private fun pump(from: Socket, into: Socket) = thread(isDaemon = true) {
        runCatching { from.getInputStream().copyTo(into.getOutputStream()) }
        runCatching { into.close() }
    }

    fun dropAll() = open.forEach { runCatching { it.close() } }

    override fun close() {
        server.close()
        dropAll()
    }
}
