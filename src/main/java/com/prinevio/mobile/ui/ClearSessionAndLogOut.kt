package com.prinevio.mobile.ui

import androidx.compose.runtime.MutableState
import com.prinevio.mobile.SessionStore

/** Cierra la sesión en la interfaz y borra la sesión guardada; un fallo al borrarla se ignora. */
internal suspend fun clearSessionAndLogOut(store: SessionStore, isLoggedIn: MutableState<Boolean>) {
    // This is set before clearing, so the UI logs out even if clearing fails.
    isLoggedIn.value = false
    runCatching { store.clear() }
}
