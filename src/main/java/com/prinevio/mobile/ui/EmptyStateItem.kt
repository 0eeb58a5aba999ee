package com.prinevio.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.prinevio.mobile.ui.theme.EmptyState

/**
 * Title and hint both read showArchive, so switching between active and archive lists recomposes
 * this item.
 */
@Composable
private fun LazyItemScope.EmptyStateItem(showArchive: MutableState<Boolean>) {
    EmptyState(
        Icons.Outlined.ReceiptLong,
        if (showArchive.value) "Архив пуст" else "Активных заявок нет",
        if (showArchive.value) "Сюда попадают завершённые и отменённые заявки." else "Создайте заявку — она появится здесь вместе со статусом и историей."
    )
}
