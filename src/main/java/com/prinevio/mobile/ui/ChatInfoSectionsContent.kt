/*
 * Renders a scrollable column of three full-width outlined buttons that pick which chat info
 * section is shown. Each click writes a ChatInfoSection value into the MutableState handed in by
 * the caller, and the caller reads that state to show the chosen section. This class only writes
 * the state and never reads it. The three attachment lists are used only for their sizes, which
 * feed the count on the attachments button.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.shared.api.DialogAttachment

/**
 * The attachment lists stay fixed for the life of this object, so the count it shows changes only
 * when the caller builds a new instance with new lists.
 */
class ChatInfoSectionsContent(
    private val infoSection: MutableState<ChatInfoSection>,
    private val photos: List<DialogAttachment>,
    private val documents: List<DialogAttachment>,
    private val voices: List<DialogAttachment>
) {

    @Composable
    fun Content() {
        // Height is capped at 420dp and anything taller scrolls, so the buttons never stretch the
        // enclosing layout past that cap; rememberScrollState keeps the scroll offset across
        // recompositions.
        Column(
            modifier = Modifier
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The client and chat buttons only assign their section to the shared state and show a
            // plain text label.
            OutlinedButton(
                onClick = { infoSection.value = ChatInfoSection.Client },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.dp, appColors.borderStrong)
            ) {
                Text("Клиент")
            }
            OutlinedButton(
                onClick = { infoSection.value = ChatInfoSection.Chat },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.dp, appColors.borderStrong)
            ) {
                Text("Чат")
            }
            OutlinedButton(
                onClick = { infoSection.value = ChatInfoSection.Attachments },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.dp, appColors.borderStrong)
            ) {
                Icon(
                    imageVector = Icons.Filled.AttachFile,
                    contentDescription = null,
                    tint = appColors.accent
                )
                Spacer(Modifier.width(8.dp))
                // The total is the sum of the three list sizes, so 3 photos, 1 document and 2
                // voices show 6; weight(1f) compiles because the button content is a RowScope, and
                // it gives the text the width left after the icon and the 8dp gap.
                Text(
                    text = "Вложения (${photos.size + documents.size + voices.size})",
                    style = MaterialTheme.typography.bodyMedium,
                    color = appColors.textPrimary,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
