/*
 * Keeps the manager chats screen's fixed UI pieces as composable lambdas in object fields, which
 * Kotlin initializes once, so callers can pass the same instances each time. Colors come from
 * appColors when a lambda runs, not when the object is created.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.ui.theme.AppCard
import com.prinevio.mobile.ui.theme.appColors

object ComposableSingletonsManagerChatsScreen {
    internal val emptyText: @Composable () -> Unit = { Text("Чатов пока нет. Откройте заявку и нажмите «Написать».", color = appColors.textSecondary) }

    /**
     * Wraps emptyText, so changing the empty-chats text also changes this card.
     */
    internal val emptyCard: @Composable () -> Unit = { AppCard { emptyText() } }

    internal val spacer: @Composable () -> Unit = { Spacer(Modifier.height(12.dp)) }

    internal val allClientsLabel: @Composable () -> Unit = { Text("Все клиенты", color = appColors.accent) }

    /**
     * Unlike the other fields here, this one needs a RowScope receiver, so only Row-scoped content
     * slots can host it.
     */
    internal val resetFiltersLabel: @Composable RowScope.() -> Unit = { Text("Сбросить фильтры", color = appColors.accent) }
}
