/*
 * Holds the order history screen's empty-state pieces as composable lambdas in one object.
 * emptyCard and spacer take a LazyItemScope receiver, so they fit lazy-list item slots, while
 * emptyText takes ColumnScope and is reached through AppCard.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.ui.theme.AppCard
import com.prinevio.mobile.ui.theme.appColors

object ComposableSingletonsOrderHistoryScreen {
    internal val emptyText: @Composable ColumnScope.() -> Unit = { Text("Событий пока нет.", color = appColors.textSecondary, style = MaterialTheme.typography.bodyMedium) }

    /**
     * emptyText needs a ColumnScope receiver, so AppCard's content lambda must supply one for this
     * call to compile.
     */
    internal val emptyCard: @Composable LazyItemScope.() -> Unit = { AppCard { emptyText() } }

    /**
     * Adds a fixed 12.dp vertical gap; its LazyItemScope receiver lets it be passed directly as
     * lazy list item content.
     */
    internal val spacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(12.dp)) }
}
