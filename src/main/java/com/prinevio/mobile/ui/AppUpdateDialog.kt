/*
 * Shows an update prompt built from AppUpdateInfo, where a missing or blank update URL counts as
 * no link. One dismissible flag, worked out once from required and the URL, controls three things:
 * back or outside-tap dismissal, what the update button does after opening the link, and whether
 * the "later" button appears. With a link, the confirm button opens it through an ACTION_VIEW
 * intent. Without a link, the confirm button just closes the dialog. Notes and the importance hint
 * are shown only when present or applicable.
 */
package com.prinevio.mobile.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.shared.api.AppUpdateInfo
import com.prinevio.shared.api.versionLabel

/**
 * Prompt about a new app version. Dismissible unless the release is marked
 * required and has a download URL.
 */
@Composable
fun AppUpdateDialog(
  info: AppUpdateInfo,
  onDismiss: () -> Unit,
) {
  val ctx = LocalContext.current
  // For example, an updateUrl of "  " becomes null here, so the dialog acts as if no link was
  // sent.
  val url = info.updateUrl?.takeIf { it.isNotBlank() }

  // A required update with a download URL can't be dismissed; everything else
  // can. Updates with no URL just show an informational notice.
  val dismissible = !(info.required && url != null)

  // When dismissal is blocked, back presses and outside taps do nothing.
  AlertDialog(
    onDismissRequest = { if (dismissible) onDismiss() },
    title = ComposableSingletonsAppUpdateDialog.title,
    text = {
      Column {
        Text(
          "Новая версия: ${info.versionLabel()}",
          style = MaterialTheme.typography.bodyLarge,
          color = appColors.textPrimary,
        )
        info.notes?.takeIf { it.isNotBlank() }?.let { notes ->
          Spacer(Modifier.height(8.dp))
          Text(
            notes,
            style = MaterialTheme.typography.bodyMedium,
            color = appColors.textSecondary,
          )
        }
        // This is the same condition that blocks dismissal, so the warning shows exactly when the
        // user cannot close the dialog.
        if (info.required && url != null) {
          Spacer(Modifier.height(8.dp))
          Text(
            "Это важное обновление. Рекомендуем установить его сейчас.",
            style = MaterialTheme.typography.bodySmall,
            color = appColors.textMuted,
          )
        }
      }
    },
    confirmButton = {
      if (url != null) {
        TextButton(onClick = {
          runCatching {
            // runCatching swallows a failure to start the activity, so the click still goes on to
            // the dismiss check.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
          }
          if (dismissible) onDismiss()
        }, content = ComposableSingletonsAppUpdateDialog.updateLabel)
      } else {
        // Without a link, this button closes the dialog even for a required release.
        TextButton(onClick = onDismiss, content = ComposableSingletonsAppUpdateDialog.dismissLabel)
      }
    },
    dismissButton = if (dismissible) {
      { TextButton(onClick = onDismiss) { Text("Позже") } }
    } else null,
    containerColor = appColors.surfaceHigh,
  )
}
