package com.prinevio.mobile.ui.theme

/**
 * Maps a stored enum name back to its theme; anything unknown falls back to Dark.
 */
fun themeVariantOf(stored: String?): ThemeVariant =
  ThemeVariant.entries.firstOrNull { it.name == stored } ?: ThemeVariant.Dark
