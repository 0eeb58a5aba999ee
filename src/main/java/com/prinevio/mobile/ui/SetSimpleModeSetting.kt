package com.prinevio.mobile.ui

import com.prinevio.mobile.PrefsStore

/** Persiste el modo simple. Un fallo al guardarlo se ignora. */
internal suspend fun setSimpleModeSetting(prefs: PrefsStore, value: Boolean) {
    // Errors are dropped, so the stored setting may not match value.
    runCatching { prefs.setSimpleMode(value) }
}
