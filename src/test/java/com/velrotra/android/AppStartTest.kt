/*
 * Launches the app under Robolectric and checks the start screen: its texts, the export format
 * chips and the dark background in night mode. Each test waits or acts through the Compose rule
 * and closes its activity afterwards.
 */
package com.velrotra.android

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.velrotra.android.ui.theme.SiteBackground
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 1, 3 and 15: the start screen, the export format chips, the dark theme. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun close() = closeApps()

    @Test
    fun startShowsTheThemedScrapeScreen() {
        launchApp()
        // Scrape store marks the form as drawn before the other texts are checked.
        compose.waitFor("Scrape store")
        listOf(
            "Velrotra", "Sign in", "Store URL", "WooCommerce CSV", "Shopify CSV", "Excel (.xlsx)",
            "Category (optional)", "Export your store's catalog",
        ).forEach { assertTrue(it, compose.shows(it)) }
    }

    @Test
    fun choosingAFormatChipSelectsIt() {
        launchApp()
        // WooCommerce CSV is selected at start; choosing Excel moves the selection off it.
        compose.onNodeWithText("WooCommerce CSV").assertIsSelected()
        compose.onNodeWithText("Excel (.xlsx)").performClick()
        compose.onNodeWithText("Excel (.xlsx)").assertIsSelected()
        compose.onNodeWithText("WooCommerce CSV").assertIsNotSelected()
    }

    @Test
    @Config(qualifiers = "night")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun nightModeAppliesTheDarkScheme() {
        val scenario = launchApp()
        compose.waitFor("Scrape store")
        scenario.onActivity {
            val shot = screenshot(it)
            // Samples a pixel two in from the left edge and two up from the bottom.
            assertEquals(SiteBackground.toArgb(), shot.getPixel(2, shot.height - 2))
        }
    }

}
