/*
 * Holds fixed composable lambdas for an update prompt: a title and two button labels. Each is an
 * object val, built once and shared by every caller. The labels use the accent color with
 * labelLarge. Color lookups through appColors happen when each lambda composes.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.prinevio.mobile.ui.theme.appColors

object ComposableSingletonsAppUpdateDialog {
  /**
   * The RowScope receiver matches Material3 button content slots, and dismissLabel has the same shape.
   */
  internal val updateLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Обновить",
      color = appColors.accent,
      style = MaterialTheme.typography.labelLarge,
      modifier = Modifier,
    )
  }

  internal val dismissLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Понятно",
      color = appColors.accent,
      style = MaterialTheme.typography.labelLarge,
      modifier = Modifier,
    )
  }

  /**
   * Plain composable with no RowScope receiver, so it fits a title slot rather than button
   * content; titleLarge with textPrimary sets it apart from the accent labels.
   */
  internal val title: @Composable () -> Unit = {
    Text(
      text = "Доступно обновление",
      color = appColors.textPrimary,
      style = MaterialTheme.typography.titleLarge,
      modifier = Modifier,
    )
  }
}
