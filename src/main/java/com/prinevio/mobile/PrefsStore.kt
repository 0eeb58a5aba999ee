/*
 * Keeps small app settings in a preferences DataStore file of their own, separate from the session
 * store. Each boolean flag reads as false until it is written, and string values read as null when
 * absent. Every read except simpleMode takes one snapshot with first(), so it reflects the value
 * at call time. simpleMode is a Flow that emits again after edits.
 */
package com.prinevio.mobile

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Нешифрованное хранилище настроек. Рядом с [SessionStore]. */
private val Context.prefsDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "delinfo_prefs")

class PrefsStore(private val context: Context) {

    // These key names are what is stored in the file, so renaming one makes values saved earlier
    // unreachable.
    private object Keys {
        val SIMPLE_MODE = booleanPreferencesKey("simple_mode")
        val REMOVAL_DRAFT = stringPreferencesKey("removal_draft")
        val PUSH_TOKEN = stringPreferencesKey("push_token")
        val PUSH_PROMPTED = booleanPreferencesKey("push_prompted")
        val WELCOME_SEEN = booleanPreferencesKey("welcome_seen")
        val START_HELPER_DISMISSED = booleanPreferencesKey("start_helper_dismissed")
        val THEME = stringPreferencesKey("theme")
    }

    // Collectors get the current value at once and again after later edits. With no
    // distinctUntilChanged, an edit to another key can re-emit the same value.
    val simpleMode: Flow<Boolean> =
        context.prefsDataStore.data.map { it[Keys.SIMPLE_MODE] ?: false }

    suspend fun isSimpleMode(): Boolean =
        context.prefsDataStore.data.first()[Keys.SIMPLE_MODE] ?: false

    suspend fun setSimpleMode(value: Boolean) {
        context.prefsDataStore.edit { it[Keys.SIMPLE_MODE] = value }
    }

    suspend fun removalDraft(): String? =
        context.prefsDataStore.data.first()[Keys.REMOVAL_DRAFT]

    suspend fun saveRemovalDraft(json: String?) {
        context.prefsDataStore.edit {
            // Null, empty or whitespace-only input deletes the key, so removalDraft returns null
            // rather than a blank string; for example, "  " removes any saved draft.
            if (json.isNullOrBlank()) it.remove(Keys.REMOVAL_DRAFT) else it[Keys.REMOVAL_DRAFT] = json
        }
    }

    suspend fun pushToken(): String? =
        context.prefsDataStore.data.first()[Keys.PUSH_TOKEN]

    suspend fun savePushToken(token: String?) {
        context.prefsDataStore.edit {
            // Same rule as the draft: a blank token clears the stored one instead of being saved.
            if (token.isNullOrBlank()) it.remove(Keys.PUSH_TOKEN) else it[Keys.PUSH_TOKEN] = token
        }
    }

    suspend fun pushPrompted(): Boolean =
        context.prefsDataStore.data.first()[Keys.PUSH_PROMPTED] ?: false

    // This only ever sets true, and nothing in this class resets the flag; setWelcomeSeen and
    // dismissStartHelper work the same way.
    suspend fun markPushPrompted() {
        context.prefsDataStore.edit { it[Keys.PUSH_PROMPTED] = true }
    }

    suspend fun welcomeSeen(): Boolean =
        context.prefsDataStore.data.first()[Keys.WELCOME_SEEN] ?: false

    suspend fun setWelcomeSeen() {
        context.prefsDataStore.edit { it[Keys.WELCOME_SEEN] = true }
    }

    suspend fun startHelperDismissed(): Boolean =
        context.prefsDataStore.data.first()[Keys.START_HELPER_DISMISSED] ?: false

    suspend fun dismissStartHelper() {
        context.prefsDataStore.edit { it[Keys.START_HELPER_DISMISSED] = true }
    }

    /** Stored theme; null when never chosen. */
    suspend fun theme(): String? = context.prefsDataStore.data.first()[Keys.THEME]

    suspend fun setTheme(value: String) {
        context.prefsDataStore.edit { it[Keys.THEME] = value }
    }
}
