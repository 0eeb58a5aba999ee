/*
 * Renders a lazy-list placeholder for an empty order list, using a receipt icon and one of two
 * Russian message pairs.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.runtime.Composable
import com.prinevio.mobile.ui.theme.EmptyState

@Composable
internal fun LazyItemScope.EmptyStateItem(showArchive: Boolean) {
    EmptyState(
        Icons.Outlined.ReceiptLong,
        if (showArchive) "Архив пуст" else "Активных заявок нет",
        if (showArchive) "Сюда попадают завершённые и отменённые заявки." else "Создайте заявку — она появится здесь вместе со статусом и историей."
    )
}
