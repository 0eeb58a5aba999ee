/*
 * Shows the placeholder for an empty chat list, choosing between two variants by whether search is
 * active.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.prinevio.mobile.ui.theme.EmptyState

@Composable
internal fun LazyItemScope.EmptyChatContent(searchActive: MutableState<Boolean>) {
    // All three arguments read the same flag, so icon, title and description always switch
    // together: the search variant while search is on, and the chat-bubble variant otherwise.
    EmptyState(
        icon = if (searchActive.value) Icons.Filled.Search else Icons.Outlined.ChatBubbleOutline,
        title = if (searchActive.value) "Ничего не найдено" else "Начните диалог",
        description = if (searchActive.value) {
            "Попробуйте другой запрос или закройте поиск."
        } else {
            "Напишите нам — менеджер увидит ваше сообщение и ответит здесь."
        },
    )
}
