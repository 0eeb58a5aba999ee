/*
 * Draws the attachment icon and dims it while an upload or a voice recording is in progress.
 */
package com.prinevio.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.prinevio.mobile.ui.theme.appColors

@Composable
internal fun AttachFileIcon(uploading: MutableState<Boolean>, recording: MutableState<Boolean>) {
    Icon(
        imageVector = Icons.Filled.AttachFile,
        contentDescription = "Добавить вложение",
        tint = if (uploading.value || recording.value) appColors.textMuted else appColors.textSecondary,
    )
}
