/*
 * Shows the fixed chat-info heading in the primary text color and titleLarge style; its text
 * matches the caption in ChatInfoRow.
 */
package com.prinevio.mobile.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.prinevio.mobile.ui.theme.appColors

internal object ChatInfoTitle {
    @Composable
    operator fun invoke() {
        Text(
            text = "Информация о чате",
            color = appColors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
