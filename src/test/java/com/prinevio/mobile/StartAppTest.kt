/*
 * Starts the backend in the test's constructor, then lets the Android compose rule launch
 * MainActivity under Robolectric, with native graphics and a fixed 411x891 dp screen. It waits for
 * whichever first screen appears, lets the UI settle, and reads the labels from the semantics
 * tree. It then draws the real view hierarchy into a bitmap.
 */
package com.prinevio.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The launcher (README "Start"): the stand-in backend, then the real MainActivity under Robolectric.
 * Prints the texts of the screen it reached and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartAppTest {
    /**
     * Runs in the constructor, before the rule launches MainActivity, so AppServices.baseUrl
     * already points at the backend when the app first reaches the network.
     */
    init { TestBackend.start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsAndShowsTheFirstScreen() {
        // Either label ends the wait: "Начать" on the welcome screen or "Войти" on the login
        // screen, depending on what is stored; substring matching also accepts longer labels that
        // contain them.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Войти", substring = true).fetchSemanticsNodes().isNotEmpty() ||
            rule.onAllNodesWithText("Начать", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Lets pending recomposition and layout finish, so the printed tree and the drawn view
        // show the same frame.
        rule.waitForIdle()
        // Each printed line holding "Text = " is cut after that marker and unwrapped, so Text =
        // '[Войти]' becomes Войти.
        val texts = rule.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE)
            .lines().filter { "Text = " in it }.map { it.substringAfter("Text = ").trim().removeSurrounding("'[", "]'") }
        println("Screen texts:\n" + texts.joinToString("\n"))
        val view = rule.activity.window.decorView
        // NATIVE graphics mode on the class is what makes this drawing produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Relative to the test JVM's working directory.
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-screen.png")
        // Fails only when no text node was found; the screenshot is already written either way.
        assertTrue(texts.isNotEmpty())
    }
}
