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
internal object ComposableSingletonsRemovalWizardScreenKt {

  /* renamed from: lambda-1 */
    @JvmField
    public val lambda1: @Composable() RowScope.() -> Unit = { Text("Понятно", color = appColors.accent, style = MaterialTheme.typography.labelLarge); }
  /* renamed from: lambda-2 */
    @JvmField
    public val lambda2: @Composable() () -> Unit = { Text("Согласие и политика", color = appColors.textPrimary, style = MaterialTheme.typography.titleLarge); }
}
