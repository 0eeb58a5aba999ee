package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun ScopeTabLabel(count: Int, selected: Boolean) {
	val tabColor: Color
	val tabTextStyle: TextStyle
	val tabHorizontalPadding: Dp
	val tabVerticalPadding: Dp
	// The selected tab's count uses onAccent, presumably to sit on an accent background. Other
	// tabs use the muted text colour. Only the number is rendered, with no label text.
	tabColor = if (selected) com.prinevio.mobile.ui.theme.appColors.onAccent else com.prinevio.mobile.ui.theme.appColors.textMuted
	tabTextStyle = androidx.compose.material3.MaterialTheme.typography.labelSmall
	tabHorizontalPadding = 7.dp
	tabVerticalPadding = 2.dp
	androidx.compose.material3.Text(count.toString(), color = tabColor, style = tabTextStyle, modifier = Modifier.padding(horizontal = tabHorizontalPadding, vertical = tabVerticalPadding))
}
