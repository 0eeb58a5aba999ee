package com.prinevio.mobile

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.ContinuationInterceptor

/**
 * The app keeps one DataStore per file for the whole process (and Robolectric sandbox), so each UI
 * test starts from empty settings and no stored session, as after a fresh install.
 */
fun resetApp() {
    val context = ApplicationProvider.getApplicationContext<Context>()
    runBlocking {
        SessionStore(context).clear()
        @Suppress("UNCHECKED_CAST")
        val prefs = Class.forName("com.prinevio.mobile.PrefsStoreKt").declaredMethods
            .first { it.name.contains("getPrefsDataStore") }
            .apply { isAccessible = true }
            .invoke(null, context) as DataStore<Preferences>
        prefs.edit { it.clear() }
    }
    AppServices.api.session.clear()
}

/** Starts MainActivity as the launcher does, or with the given intent. */
fun launchApp(intent: Intent? = null): ActivityScenario<MainActivity> {
    TestBackend.start()
    return if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
}

/** Waits for a node that shows [text] (a part of its text with substring = true). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
}

/**
 * Robolectric drops what is left queued on the main looper after each test. When that is Compose's
 * own UI dispatcher's pending run, the dispatcher stays stuck for the rest of the JVM and no later
 * compose test gets idle. Put `@get:Rule(order = 0) val ui = composeDispatcherRule()` before the
 * compose rule (order = 1): it runs what the dispatcher still holds before each test and drains the
 * main looper after it.
 */
fun composeDispatcherRule() = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            AndroidUiDispatcher::class.java.getMethod("access\$performTrampolineDispatch", AndroidUiDispatcher::class.java)
                .invoke(null, ui)
            try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
        }
    }
}
