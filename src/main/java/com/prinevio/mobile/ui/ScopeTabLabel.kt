/*
 * Shows a tab's count as small padded text, using the accent-contrast colour when the tab is
 * selected and the muted text colour otherwise.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.ui.theme.appColors

@Composable
internal fun ScopeTabLabel(count: Int, selected: Boolean) {
	// Zero and negative counts are shown as they are; no count is hidden.
	Text(
		count.toString(),
		color = if (selected) appColors.onAccent else appColors.textMuted,
		style = MaterialTheme.typography.labelSmall,
		modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
	)
}
