/*
 * Shows the fixed client-info heading in the primary text color and titleLarge style; its text
 * matches the caption in ClientInfoRow.
 */
package com.prinevio.mobile.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.prinevio.mobile.ui.theme.appColors

internal object ClientInfoTitle {
    @Composable
    operator fun invoke() {
        Text(
            text = "Информация о клиенте",
            color = appColors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
