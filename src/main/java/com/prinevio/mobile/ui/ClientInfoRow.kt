/*
 * Fills a Row with a tinted person icon, an 8 dp gap and the client-info caption, left to right.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prinevio.mobile.ui.theme.appColors

internal object ClientInfoRow {
    @Composable
    operator fun RowScope.invoke() {
        Icon(
            Icons.Outlined.Person,
            contentDescription = null,
            tint = appColors.accent,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Информация о клиенте",
            color = appColors.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
    }
}
