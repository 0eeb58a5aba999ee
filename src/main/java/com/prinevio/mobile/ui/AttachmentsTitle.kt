/*
 * Shows the fixed attachments heading in the primary text color and titleLarge style; unlike the
 * back labels, it needs no Row scope.
 */
package com.prinevio.mobile.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.prinevio.mobile.ui.theme.appColors

internal object AttachmentsTitle {
    @Composable
    operator fun invoke() {
        Text(
            text = "Вложения",
            color = appColors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
