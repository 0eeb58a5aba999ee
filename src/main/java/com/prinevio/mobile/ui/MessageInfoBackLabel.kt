/*
 * Draws a fixed back label in the accent color and labelLarge style, the same as the other back
 * labels, for use inside a Row.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.prinevio.mobile.ui.theme.appColors

internal object MessageInfoBackLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = "Назад",
            color = appColors.accent,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
