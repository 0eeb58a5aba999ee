/*
 * Keeps reusable composable lambdas for the chat screen: a back icon, an orders icon, a document
 * row, and an info title with a close label. Each is an object val, created once and shared by
 * every caller. Icons with a contentDescription expose it to accessibility services. The document
 * row's icon has a null description, which leaves the adjacent text as its only label.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.ui.theme.appColors

object ComposableSingletonsChatScreen {
  /**
   * The AutoMirrored arrow flips in right-to-left layouts.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Назад",
      tint = appColors.textPrimary,
      modifier = Modifier,
    )
  }

  internal val clientOrdersIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.ReceiptLong,
      contentDescription = "Заявки клиента",
      tint = appColors.accent,
      modifier = Modifier,
    )
  }

  /**
   * Lays out an icon, a 10dp spacer and a text with weight(1f), which takes all width left after
   * the fixed parts; weight only resolves inside RowScope, hence the receiver.
   */
  internal val documentRow: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Filled.Description,
      contentDescription = null,
      tint = appColors.accent,
      modifier = Modifier,
    )
    Spacer(modifier = Modifier.width(10.dp))
    Text(
      text = "Документ",
      color = appColors.textPrimary,
      style = MaterialTheme.typography.bodyLarge,
      modifier = Modifier.weight(1f),
    )
  }

  /**
   * This has the same RowScope shape as a button content slot, unlike the plain infoTitle.
   */
  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Закрыть",
      color = appColors.accent,
      style = MaterialTheme.typography.labelLarge,
      modifier = Modifier,
    )
  }

  internal val infoTitle: @Composable () -> Unit = {
    Text(
      text = "Сведения",
      color = appColors.textPrimary,
      style = MaterialTheme.typography.titleLarge,
      modifier = Modifier,
    )
  }
}
