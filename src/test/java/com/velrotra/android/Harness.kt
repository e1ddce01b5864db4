package com.velrotra.android

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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

/** Launches MainActivity as the launcher does, its backend at [baseUrl] (the setting ApiConfig reads). */
fun launchApp(baseUrl: String = StubBackend.url): ActivityScenario<MainActivity> {
    System.setProperty("velrotra.baseUrl", baseUrl)
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) =
    waitUntil(20_000) { shows(text, substring) }

/** Every text on the screen, in tree order. */
fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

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
