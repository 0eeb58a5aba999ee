/*
 * Gathers every color token of one theme variant into a data class whose capitalized constructor
 * properties hold the values, so equals, hashCode and copy cover those tokens and the IsLight
 * flag. Below them, lower-case read-only properties each return the capitalized token of the same
 * name, giving screens a second spelling of the same value. The aliases hold no state of their
 * own, so a palette built with copy() changes both spellings together. Violet, VioletContainer and
 * IsLight have no lower-case alias and are read only through their capitalized names.
 */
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
) {
    // Lower-case names of the tokens, as the screens read them. Their JVM getters are renamed, as
    // getSurface() etc. belong to the properties above.
    @get:JvmName("surfaceToken") val surface: Color get() = Surface
    /**
     * Each alias is a getter with no backing field, so it reads the constructor value on every
     * call and can never hold a different color from it.
     */
    @get:JvmName("surfaceHighToken") val surfaceHigh: Color get() = SurfaceHigh
    @get:JvmName("surfaceHighestToken") val surfaceHighest: Color get() = SurfaceHighest
    @get:JvmName("borderToken") val border: Color get() = Border
    @get:JvmName("borderStrongToken") val borderStrong: Color get() = BorderStrong
    @get:JvmName("textPrimaryToken") val textPrimary: Color get() = TextPrimary
    @get:JvmName("textSecondaryToken") val textSecondary: Color get() = TextSecondary
    @get:JvmName("textMutedToken") val textMuted: Color get() = TextMuted
    /**
     * Every JvmName in this block ends in Token and is distinct; giving a new alias a JvmName
     * already used here would make two JVM getters share one signature and stop compilation.
     */
    @get:JvmName("accentToken") val accent: Color get() = Accent
    @get:JvmName("onAccentToken") val onAccent: Color get() = OnAccent
    @get:JvmName("accentContainerToken") val accentContainer: Color get() = AccentContainer
    @get:JvmName("accentBorderToken") val accentBorder: Color get() = AccentBorder
    @get:JvmName("actionToken") val action: Color get() = Action
    @get:JvmName("onActionToken") val onAction: Color get() = OnAction
    @get:JvmName("successToken") val success: Color get() = Success
    @get:JvmName("onSuccessToken") val onSuccess: Color get() = OnSuccess
    @get:JvmName("warningToken") val warning: Color get() = Warning
    @get:JvmName("dangerToken") val danger: Color get() = Danger
    @get:JvmName("onDangerToken") val onDanger: Color get() = OnDanger
    @get:JvmName("infoToken") val info: Color get() = Info
    @get:JvmName("successContainerToken") val successContainer: Color get() = SuccessContainer
    @get:JvmName("warningContainerToken") val warningContainer: Color get() = WarningContainer
    @get:JvmName("dangerContainerToken") val dangerContainer: Color get() = DangerContainer
    /**
     * The aliases end with infoContainer; a token added to the constructor is readable in lower
     * case only once it gets its own alias with a fresh JvmName here.
     */
    @get:JvmName("infoContainerToken") val infoContainer: Color get() = InfoContainer
}
