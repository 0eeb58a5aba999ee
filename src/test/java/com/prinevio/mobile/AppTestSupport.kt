package com.prinevio.mobile

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking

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
