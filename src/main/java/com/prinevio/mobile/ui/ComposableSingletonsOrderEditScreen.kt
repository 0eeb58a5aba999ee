/*
 * Holds one composable lambda for the order edit screen, the not-editable notice. It needs a
 * ColumnScope receiver, so it only fits Column-scoped content.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.prinevio.mobile.ui.theme.appColors

object ComposableSingletonsOrderEditScreen {
    internal val notEditableText: @Composable ColumnScope.() -> Unit = { Text("Эту заявку сейчас нельзя редактировать. Клиент может менять детали до начала работы, менеджер — до закрытия заявки.", color = appColors.textSecondary, style = MaterialTheme.typography.bodyMedium) }
}
