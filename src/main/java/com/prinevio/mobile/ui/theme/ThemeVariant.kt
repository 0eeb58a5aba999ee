package com.prinevio.mobile.ui.theme

/** The user-selectable themes. */
enum class ThemeVariant { System, Light, Dark, Navy }
