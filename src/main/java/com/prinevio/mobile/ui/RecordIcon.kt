/*
 * Chooses the recording icon and its content description from one flag: stop while recording,
 * microphone otherwise.
 */
package com.prinevio.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RecordIcon(recording: MutableState<Boolean>) {
    // Without a tint argument the icon uses the surrounding content colour.
    Icon(
        imageVector = if (recording.value) Icons.Filled.Stop else Icons.Filled.Mic,
        contentDescription = if (recording.value) "Остановить запись" else "Записать голосовое",
    )
}
