package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.prinevio.mobile.ui.theme.appColors

/**
 * Shared fixed-text composables for the wizard: a RowScope button label in the accent colour and a
 * titleLarge dialog title.
 */
internal object ComposableSingletonsRemovalWizardScreen {

    @JvmField
    val understoodLabel: @Composable RowScope.() -> Unit = { Text("Понятно", color = appColors.accent, style = MaterialTheme.typography.labelLarge) }
    @JvmField
    val consentTitle: @Composable () -> Unit = { Text("Согласие и политика", color = appColors.textPrimary, style = MaterialTheme.typography.titleLarge) }
}
