/*
 * Draws an inline action inside a row: an 18 dp chat-bubble icon, a 6 dp gap, then the label, both
 * tinted with the same accent color. Click handling belongs to the caller.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.WhatNextActionContent(accent: Color, actionLabel: String) {
    // A null contentDescription makes accessibility services skip the icon, so only the label is
    // announced.
    Icon(
        imageVector = Icons.Outlined.ChatBubbleOutline,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = accent,
    )
    Spacer(Modifier.width(6.dp))
    // The size and weight come from the theme's labelLarge style, and only the color is
    // overridden.
    Text(actionLabel, color = accent, style = MaterialTheme.typography.labelLarge)
}
