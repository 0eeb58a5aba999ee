package com.prinevio.mobile.ui.theme

/** The user-selectable themes. */
enum class ThemeVariant { System, Light, Dark, Navy }

/**
 * Maps a stored enum name back to its theme; anything unknown falls back to Dark.
 */
fun themeVariantOf(stored: String?): ThemeVariant =
  ThemeVariant.entries.firstOrNull { it.name == stored } ?: ThemeVariant.Dark
