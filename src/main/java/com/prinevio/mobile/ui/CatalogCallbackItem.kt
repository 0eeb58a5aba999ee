/*
 * Renders a lazy-list item as an 8 dp gap followed by a card whose body is CatalogCallbackContent,
 * which gets the stored callback unchanged.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prinevio.mobile.ui.theme.AppCard

internal class CatalogCallbackItem(
    private val onCallback: () -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(8.dp))
        AppCard {
            CatalogCallbackContent(onCallback)
        }
    }
}
