/*
 * Shows an 18 dp voice playback toggle icon: a stop glyph while playing and a play arrow
 * otherwise, each with a matching Russian content description for screen readers.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ChatPlayStopIcon(isPlaying: Boolean) {
    Icon(
        if (isPlaying) Icons.Filled.Stop else Icons.Filled.PlayArrow,
        contentDescription = if (isPlaying) "Остановить" else "Воспроизвести",
        modifier = Modifier.size(18.dp),
    )
}
