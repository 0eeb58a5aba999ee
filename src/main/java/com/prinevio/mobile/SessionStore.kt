/*
 * Persists ApiSession tokens and a cached user profile in a separate preferences DataStore file,
 * and loads them back into an ApiSession on start. save writes what the session holds, restore
 * fills a session only when an access token was stored, and clear wipes every key in this file.
 */
package com.prinevio.mobile

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.prinevio.shared.api.ApiSession
import com.prinevio.shared.api.UserDto

import kotlinx.coroutines.flow.first

/**
 * Declared once at top level so the process gets a single DataStore for this file, because
 * DataStore does not allow two active instances on the same file.
 */
private val Context.sessionDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "delinfo_session")

/** Между перезапусками сохраняем токены и кеш профиля. */
class SessionStore(private val context: Context) {
    private object Keys {
        val ACCESS = stringPreferencesKey("access_token")
        val REFRESH = stringPreferencesKey("refresh_token")
        val USER_ID = stringPreferencesKey("user_id")
        val EMAIL = stringPreferencesKey("user_email")
        val LOGIN = stringPreferencesKey("user_login")
        val NAME = stringPreferencesKey("user_name")
        val ROLE = stringPreferencesKey("user_role")
        val PHONE = stringPreferencesKey("user_phone")
    }

    suspend fun save(session: ApiSession) {
        val u = session.user
        context.sessionDataStore.edit { p ->
            session.accessToken?.let { p[Keys.ACCESS] = it } ?: p.remove(Keys.ACCESS)
            // Here and on the line above, the assignment yields Unit, not null, so the remove
            // branch runs only when the token is null.
            session.refreshToken?.let { p[Keys.REFRESH] = it } ?: p.remove(Keys.REFRESH)
            // When there is no user, the stored profile keys are left as they were.
            if (u != null) {
                p[Keys.USER_ID] = u.id
                p[Keys.EMAIL] = u.email
                p[Keys.LOGIN] = u.login
                p[Keys.NAME] = u.displayName
                p[Keys.ROLE] = u.role
                u.phone?.let { p[Keys.PHONE] = it } ?: p.remove(Keys.PHONE)
            }
        }
    }

    /** Возвращает true, если сессия восстановлена (был access-токен). */
    suspend fun restore(session: ApiSession): Boolean {
        val p = context.sessionDataStore.data.first()
        val access = p[Keys.ACCESS] ?: return false
        session.accessToken = access
        session.refreshToken = p[Keys.REFRESH]
        // The profile is rebuilt only when a user id was saved. Missing fields become empty
        // strings and role falls back to CLIENT; for example, a stored id "42" with no role
        // restores role "CLIENT".
        session.user = p[Keys.USER_ID]?.let {
            UserDto(
                id = it,
                email = p[Keys.EMAIL].orEmpty(),
                login = p[Keys.LOGIN].orEmpty(),
                displayName = p[Keys.NAME].orEmpty(),
                role = p[Keys.ROLE] ?: "CLIENT",
                phone = p[Keys.PHONE],
            )
        }
        return true
    }

    suspend fun clear() {
        context.sessionDataStore.edit { it.clear() }
    }
}
