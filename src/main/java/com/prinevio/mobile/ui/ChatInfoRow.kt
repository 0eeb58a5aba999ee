/*
 * Fills a Row with a tinted chat-bubble icon, an 8 dp gap and the chat-info caption, left to
 * right.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prinevio.mobile.ui.theme.appColors

internal object ChatInfoRow {
    @Composable
    operator fun RowScope.invoke() {
        Icon(
            Icons.Outlined.ChatBubbleOutline,
            contentDescription = null,
            tint = appColors.accent,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Информация о чате",
            color = appColors.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
    }
}
