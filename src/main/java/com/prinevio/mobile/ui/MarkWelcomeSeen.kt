package com.prinevio.mobile.ui

import com.prinevio.mobile.PrefsStore

/** Marca la bienvenida como vista. Un fallo al guardarlo se ignora. */
internal suspend fun markWelcomeSeen(prefs: PrefsStore) {
    // If saving fails, the flag stays unset and no error reaches the caller.
    runCatching { prefs.setWelcomeSeen() }
}
