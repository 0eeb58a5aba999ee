package com.prinevio.mobile.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density

/** The palette of the current theme, provided by [AppTheme]. */
internal val LocalAppColors = staticCompositionLocalOf { MonochromeDark }

/** Simple mode: larger text, fewer fields, step hints. */
val LocalSimpleMode: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** The current palette. */
val appColors: AppPalette
    @Composable get() = LocalAppColors.current

@Composable
fun AppTheme(themeVariant: ThemeVariant, simpleMode: Boolean, content: @Composable () -> Unit) {
    val palette = themeVariant.resolve(isSystemInDarkTheme())
    val scheme = if (palette.IsLight) {
        lightColorScheme(
            primary = palette.Action, onPrimary = palette.OnAction,
            background = palette.Background, onBackground = palette.TextPrimary,
            surface = palette.Surface, onSurface = palette.TextPrimary,
            surfaceVariant = palette.SurfaceHigh, onSurfaceVariant = palette.TextSecondary,
            outline = palette.BorderStrong, outlineVariant = palette.Border,
            error = palette.Danger, onError = palette.OnDanger,
        )
    } else {
        darkColorScheme(
            primary = palette.Action, onPrimary = palette.OnAction,
            background = palette.Background, onBackground = palette.TextPrimary,
            surface = palette.Surface, onSurface = palette.TextPrimary,
            surfaceVariant = palette.SurfaceHigh, onSurfaceVariant = palette.TextSecondary,
            outline = palette.BorderStrong, outlineVariant = palette.Border,
            error = palette.Danger, onError = palette.OnDanger,
        )
    }
    val density = LocalDensity.current
    // Simple mode enlarges all text.
    val textDensity = if (simpleMode) Density(density.density, density.fontScale * 1.15f) else density
    CompositionLocalProvider(
        LocalAppColors provides palette,
        LocalSimpleMode provides simpleMode,
        LocalDensity provides textDensity,
    ) {
        MaterialTheme(colorScheme = scheme) {
            Surface(Modifier.fillMaxSize(), color = palette.Background, contentColor = palette.TextPrimary) {
                content()
            }
        }
    }
}

/** The backdrop of the current theme. */
@Composable
private fun backdropSpec(): BackdropSpec {
    val palette = appColors
    return when (palette) {
        MonochromeDark -> BackdropSpec(com.prinevio.mobile.R.drawable.backdrop_dark, palette.Background, palette.SurfaceHigh)
        MonochromeLight -> BackdropSpec(com.prinevio.mobile.R.drawable.backdrop_light, palette.Background, palette.SurfaceHigh)
        NavyDark -> BackdropSpec(com.prinevio.mobile.R.drawable.backdrop_navy, palette.Background, palette.SurfaceHigh)
        else -> BackdropSpec(com.prinevio.mobile.R.drawable.chat_backdrop, palette.Background, palette.Surface)
    }
}

/** Draws the theme's chat backdrop behind the content when [enabled]. */
@Composable
fun Modifier.chatBackdrop(enabled: Boolean): Modifier {
    if (!enabled) return this
    val spec = backdropSpec()
    return this
        .background(Brush.verticalGradient(listOf(spec.start, spec.end)))
        .paint(painterResource(spec.resId), contentScale = ContentScale.Crop)
}
