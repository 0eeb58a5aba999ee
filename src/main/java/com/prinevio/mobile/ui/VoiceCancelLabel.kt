/*
 * Shows a fixed cancel caption in the secondary text color inside a Row.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.prinevio.mobile.ui.theme.appColors

internal object VoiceCancelLabel {
    @Composable
    operator fun RowScope.invoke() {
        // With no explicit style, the text takes the surrounding default text style.
        Text("Отмена", color = appColors.textSecondary)
    }
}
