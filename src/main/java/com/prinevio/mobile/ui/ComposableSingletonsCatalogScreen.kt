/*
 * Provides one reusable composable note about response time, styled with the info color and
 * bodyMedium. It carries its own padding of 12dp horizontally and 9dp vertically, so it can sit in
 * a slot without extra layout around it.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.ui.theme.appColors

object ComposableSingletonsCatalogScreen {
  internal val responseTimeNote: @Composable () -> Unit = {
    Text(
      text = "Отвечаем в течение 15 минут в рабочее время.",
      color = appColors.info,
      style = MaterialTheme.typography.bodyMedium,
      modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
    )
  }
}
