package com.prinevio.mobile.ui

import com.prinevio.mobile.PrefsStore
import com.prinevio.mobile.ui.theme.ThemeVariant

/** Persiste la variante de tema por su nombre. */
internal suspend fun setThemeSetting(prefs: PrefsStore, variant: ThemeVariant) {
    // The theme is saved by enum name, so renaming a constant changes the stored value.
    runCatching { prefs.setTheme(variant.name) }
}
