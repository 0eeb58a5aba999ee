/*
 * Groups a label, a vector icon and two Compose colours into one immutable value.
 */
package com.prinevio.mobile.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class EventPresentation(
    val label: String,
    val icon: ImageVector,
    val color: Color,
    val container: Color,
)
