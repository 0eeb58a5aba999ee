/*
 * Draws the label row for a chat's voice attachments: a play arrow in the accent colour, an 8 dp
 * gap, and the text "Голосовые" with the voice count. The text has weight 1f, so it fills the
 * remaining width of the row.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.shared.api.DialogAttachment

@Composable
internal fun RowScope.ChatVoicesLabel(voices: List<DialogAttachment>) {
    // The icon is decorative because the text beside it names the row, so it has no content
    // description.
    Icon(
        imageVector = Icons.Filled.PlayArrow,
        contentDescription = null,
        tint = appColors.accent,
    )
    Spacer(Modifier.width(8.dp))
    Text(
        "Голосовые (${voices.size})",
        modifier = Modifier.weight(1f),
        color = appColors.textPrimary,
        style = MaterialTheme.typography.bodyMedium,
    )
}
