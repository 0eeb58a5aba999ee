/*
 * Lays out the title, description and links fields, separated by 12 dp gaps. The description field
 * grows from 4 to 8 lines and the links field from 2 to 6. Each field reads from and writes back
 * to a MutableState owned by the caller, so edits go straight into the caller's state.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.ui.theme.AppTextField

/** The title, description and links text fields. */
@Composable
private fun ColumnScope.OrderEditTextFieldsContent(
    title: MutableState<String>,
    description: MutableState<String>,
    links: MutableState<String>,
) {
    // Each change replaces the whole value, and nothing here trims or validates it.
    AppTextField(label = "Заголовок", value = title.value, onValueChange = { title.value = it })
    Spacer(Modifier.height(12.dp))
    AppTextField(
        label = "Описание",
        value = description.value,
        onValueChange = { description.value = it },
        singleLine = false,
        minLines = 4,
        maxLines = 8,
    )
    Spacer(Modifier.height(12.dp))
    // The links stay a single raw string with line breaks, and nothing here splits them.
    AppTextField(
        label = "Ссылки (по одной в строке)",
        value = links.value,
        onValueChange = { links.value = it },
        singleLine = false,
        minLines = 2,
        maxLines = 6,
    )
}
