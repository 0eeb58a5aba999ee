package com.prinevio.mobile.ui

import android.content.Context
import com.prinevio.mobile.AppServices
import com.prinevio.mobile.PrefsStore
import com.prinevio.mobile.SessionStore
import com.prinevio.mobile.push.PushManager

/** Persiste la sesión actual y sincroniza el token de notificaciones.
 *  Cada paso tolera su fallo sin impedir el que sigue. */
internal suspend fun saveSessionAndSyncToken(
    store: SessionStore,
    context: Context,
    prefs: PrefsStore,
) {
    // A failed save does not stop the token sync below.
    runCatching { store.save(AppServices.api.session) }
    // This runs whatever the save's outcome, and its errors are also dropped.
    runCatching { PushManager.syncToken(context, prefs) }
}
