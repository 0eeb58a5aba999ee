/*
 * Holds the order detail screen's fixed labels and a confirmation title as composable lambdas in
 * one object. Each one reads its MaterialTheme typography style and its appColors color when it
 * runs.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.prinevio.mobile.ui.theme.appColors

/**
 * historyLabel and keepLabel need a RowScope receiver, so only Row-scoped content slots can host them.
 */
object ComposableSingletonsOrderDetailScreen {
    internal val historyLabel: @Composable RowScope.() -> Unit = { Text("Вся история", color = appColors.accent, style = MaterialTheme.typography.labelLarge) }

    internal val keepLabel: @Composable RowScope.() -> Unit = { Text("Оставить", color = appColors.textSecondary, style = MaterialTheme.typography.labelLarge) }

    /**
     * Has no receiver, so unlike the two labels above it fits any plain composable slot.
     */
    internal val cancelTitle: @Composable () -> Unit = { Text("Отменить заявку?", color = appColors.textPrimary, style = MaterialTheme.typography.titleLarge) }
}
