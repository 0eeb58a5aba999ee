/*
 * Immutable record grouping a type string with a title, description and icon, visible only inside
 * its module.
 */
package com.prinevio.mobile.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class CatalogItem(
  val type: String,
  val title: String,
  val description: String,
  val icon: ImageVector,
)
