package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.prinevio.mobile.ui.theme.appColors

/**
 * Fixed-text composable lambdas held as shared fields, so every use gets the same instance and
 * Compose can skip it on recomposition. The version row shows the literal "0.5.4", which changes
 * only when this text is edited. The arrow icon has no content description, so screen readers pass
 * over it.
 */
internal object ComposableSingletonsProfileScreen {

    @JvmField
    val aboutRows: @Composable ColumnScope.() -> Unit = { InfoRow("Версия", "0.5.4"); RowDivider(); AppUpdateCheckSection(); RowDivider(); InfoRow("Поддержка", "в чате") }
    @JvmField
    val logoutLabel: @Composable RowScope.() -> Unit = { Text("Выйти", color = appColors.danger, style = MaterialTheme.typography.labelLarge) }
    @JvmField
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена", color = appColors.textSecondary, style = MaterialTheme.typography.labelLarge) }
    @JvmField
    val logoutTitle: @Composable () -> Unit = { Text("Выйти из аккаунта?", color = appColors.textPrimary, style = MaterialTheme.typography.titleLarge) }
    @JvmField
    val logoutText: @Composable () -> Unit = { Text("Потребуется снова ввести email и пароль.", color = appColors.textSecondary, style = MaterialTheme.typography.bodyMedium) }
    @JvmField
    val arrowIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = appColors.textMuted) }
}
