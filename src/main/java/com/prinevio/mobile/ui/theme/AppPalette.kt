package com.prinevio.mobile.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Complete set of color tokens for one theme variant.
 */
data class AppPalette(
    // ── Surfaces ──
    val Background: Color,
    val Surface: Color,
    val SurfaceHigh: Color,
    val SurfaceHighest: Color,
    val Border: Color,
    val BorderStrong: Color,

    // ── Text ──
    val TextPrimary: Color,
    val TextSecondary: Color,
    val TextMuted: Color,

    // ── Primary accent ──
    val Accent: Color,
    val OnAccent: Color,
    val AccentContainer: Color,
    val AccentBorder: Color,

    // ── Primary action (buttons) ──
    val Action: Color,
    val OnAction: Color,

    // ── Success ──
    val Success: Color,
    val OnSuccess: Color,

    // ── Warning ──
    val Warning: Color,

    // ── Destructive ──
    val Danger: Color,
    val OnDanger: Color,

    // ── Info ──
    val Info: Color,
    val Violet: Color,

    // ── Containers — tinted fills for non-accent chips / panels ──
    val SuccessContainer: Color,
    val WarningContainer: Color,
    val DangerContainer: Color,
    val InfoContainer: Color,
    val VioletContainer: Color,

    val IsLight: Boolean
)
