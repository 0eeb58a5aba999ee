/*
 * Swaps the send arrow for a spinner while sending is true.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prinevio.mobile.ui.theme.appColors

@Composable
internal fun SendIcon(sending: MutableState<Boolean>) {
    if (sending.value) {
        // The spinner has the same 18 dp size, 2 dp stroke and onAccent colour as the one in
        // SearchIcon.
        CircularProgressIndicator(Modifier.size(18.dp), color = appColors.onAccent, strokeWidth = 2.dp)
    } else {
        // The auto-mirrored icon flips in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.Send, "Отправить сообщение")
    }
}
