package com.prinevio.mobile.ui

import com.prinevio.mobile.AppServices
import com.prinevio.mobile.SessionStore

/** Persiste la sesión actual de la API. Un fallo al guardarla se ignora. */
internal suspend fun saveCurrentSession(store: SessionStore) {
    // The session is read when this runs, and any exception from save is dropped without reaching
    // the caller.
    runCatching { store.save(AppServices.api.session) }
}
