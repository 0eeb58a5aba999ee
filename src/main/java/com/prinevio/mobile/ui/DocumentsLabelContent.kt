/*
 * Draws a documents label: an accent-tinted icon, an 8dp gap, and text with the number of
 * documents, laid into a Row the caller supplies.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.shared.api.DialogAttachment

class DocumentsLabelContent(
    private val documents: List<DialogAttachment>
) {

    /**
     * As a RowScope extension, Content can only be called inside a Row, which makes
     * Modifier.weight available here.
     */
    @Composable
    fun RowScope.Content() {
        Icon(
            imageVector = Icons.Filled.Description,
            contentDescription = null,
            tint = appColors.accent
        )
        Spacer(Modifier.width(8.dp))
        // The count is documents.size, so an empty list shows 0.
        Text(
            text = "Документы (${documents.size})",
            style = MaterialTheme.typography.bodyMedium,
            color = appColors.textPrimary,
            modifier = Modifier.weight(1f)
        )
    }
}
