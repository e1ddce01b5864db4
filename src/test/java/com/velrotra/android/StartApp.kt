package com.velrotra.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not a test: launches MainActivity in Robolectric against the stub
 * backend and writes target/velrotra-start.png and target/velrotra-start.txt (the texts on screen).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val scenario = launchApp()
        compose.waitFor("Scrape store")
        scenario.onActivity { activity ->
            File("target/velrotra-start.png").outputStream().use {
                screenshot(activity).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        File("target/velrotra-start.txt").writeText(compose.texts().joinToString("\n", postfix = "\n"))
        println("Velrotra started against ${StubBackend.url}: target/velrotra-start.png, target/velrotra-start.txt")
    }
}
