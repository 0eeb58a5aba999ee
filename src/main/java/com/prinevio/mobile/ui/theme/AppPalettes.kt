/*
 * Builds three fixed palettes, monochrome dark, monochrome light and navy dark, and maps each
 * ThemeVariant value to one of them. The palettes are top-level vals, so every call to resolve
 * returns one of these three instances rather than a new object. Only the System variant consults
 * the device setting; Light, Dark and Navy ignore it. Navy has no light form, so choosing it keeps
 * a dark palette, with IsLight false, even on a light system. The monochrome dark Action color is
 * the same value as the navy Accent and Action, so primary buttons keep one blue across both dark
 * palettes.
 */
package com.prinevio.mobile.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Monochrome Dark — a pure black base with light foregrounds and a white accent.
 * Each surface level sits a touch lighter than the one below it.
 */
val MonochromeDark = AppPalette(
    Background = Color(0xFF000000),       // pure black canvas
    Surface = Color(0xFF0D0D0D),
    SurfaceHigh = Color(0xFF151515),
    SurfaceHighest = Color(0xFF1E1E1E),
    Border = Color(0xFF2B2B2B),
    BorderStrong = Color(0xFF6B6B6B),

    TextPrimary = Color(0xFFF5F5F5),      // near-white
    TextSecondary = Color(0xFFB3B3B3),    // neutral light gray
    TextMuted = Color(0xFF9A9A9A),

    Accent = Color(0xFFFFFFFF),           // white
    OnAccent = Color(0xFF000000),
    AccentContainer = Color(0xFF1C1C1C),
    AccentBorder = Color(0xFF5C5C5C),

    Action = Color(0xFF7FB3FF),           // primary buttons
    OnAction = Color(0xFF06101F),

    Success = Color(0xFF6EE7A8),
    OnSuccess = Color(0xFF10261C),

    Warning = Color(0xFFF2C879),
    Danger = Color(0xFFFF8A80),
    OnDanger = Color(0xFF240000),

    Info = Color(0xFF7FC7FF),
    Violet = Color(0xFFC4B5FD),

    SuccessContainer = Color(0xFF10261C),
    WarningContainer = Color(0xFF2A200D),
    DangerContainer = Color(0xFF2E1414),
    InfoContainer = Color(0xFF102236),
    VioletContainer = Color(0xFF201A38),

    IsLight = false
)

/** Monochrome Light — light canvas with dark ink. */
val MonochromeLight = AppPalette(
    Background = Color(0xFFFAFAFA),
    Surface = Color(0xFFFFFFFF),            // pure white
    SurfaceHigh = Color(0xFFF2F3F5),
    SurfaceHighest = Color(0xFFE8EAED),
    Border = Color(0xFFDADDE1),
    BorderStrong = Color(0xFF767A80),

    TextPrimary = Color(0xFF111318),
    TextSecondary = Color(0xFF3C424A),
    TextMuted = Color(0xFF626A73),

    // In light mode the accent is near-black.
    Accent = Color(0xFF111318),
    OnAccent = Color(0xFFFFFFFF),
    AccentContainer = Color(0xFFE8EAED),
    AccentBorder = Color(0xFF767A80),

    Action = Color(0xFF17466F),
    OnAction = Color(0xFFFFFFFF),

    Success = Color(0xFF1F4E3D),
    OnSuccess = Color(0xFFFFFFFF),

    Warning = Color(0xFF6B4E00),
    Danger = Color(0xFFA3231B),
    OnDanger = Color(0xFFFFFFFF),

    Info = Color(0xFF1F4A6B),
    Violet = Color(0xFF4B3F72),

    SuccessContainer = Color(0xFFE7F2ED),
    WarningContainer = Color(0xFFF7EFDD),
    DangerContainer = Color(0xFFFBE9E7),
    InfoContainer = Color(0xFFE7EFF5),
    VioletContainer = Color(0xFFEDEAF5),

    IsLight = true
)

/**
 * Navy — dark blue theme.
 */
val NavyDark = AppPalette(
    Background = Color(0xFF0A1220),
    Surface = Color(0xFF0F1A2B),
    SurfaceHigh = Color(0xFF14223A),
    SurfaceHighest = Color(0xFF1B2E4A),
    Border = Color(0xFF24395C),
    BorderStrong = Color(0xFF5C7FA8),

    TextPrimary = Color(0xFFEAF2FF),
    TextSecondary = Color(0xFFB8CCE6),
    TextMuted = Color(0xFF8FA6C4),

    Accent = Color(0xFF7FB3FF),
    OnAccent = Color(0xFF06101F),
    AccentContainer = Color(0xFF14294A),
    AccentBorder = Color(0xFF5C7FA8),

    Action = Color(0xFF7FB3FF),
    OnAction = Color(0xFF06101F),

    Success = Color(0xFF9BE3C0),
    OnSuccess = Color(0xFF0A241C),
    Warning = Color(0xFFE6C98F),
    Danger = Color(0xFFFF9E9E),
    OnDanger = Color(0xFF2A0A0E),
    Info = Color(0xFF8FC4F0),
    Violet = Color(0xFFC0B0F0),

    SuccessContainer = Color(0xFF10322A),
    WarningContainer = Color(0xFF33290F),
    DangerContainer = Color(0xFF3A1620),
    InfoContainer = Color(0xFF10243C),
    VioletContainer = Color(0xFF241D3D),

    IsLight = false
)

/**
 * The when has no else branch, so it must name every ThemeVariant value; adding a variant stops
 * compilation until it is mapped here.
 */
fun ThemeVariant.resolve(systemIsDark: Boolean): AppPalette = when (this) {
    // Example: systemIsDark = true gives MonochromeDark (IsLight false), false gives
    // MonochromeLight (IsLight true). The flag is read only at call time, so a caller must call
    // resolve again after the system setting changes to get the other palette.
    ThemeVariant.System -> if (systemIsDark) MonochromeDark else MonochromeLight
    // Light and Dark pin the monochrome palettes whatever systemIsDark says.
    ThemeVariant.Light -> MonochromeLight
    ThemeVariant.Dark -> MonochromeDark
    ThemeVariant.Navy -> NavyDark
}
