/*
 * Lists a manager's dialogs, filters them on the device, and in the wide layout hosts ChatScreen
 * beside the list. dialogs, loading and error are written only by load(), which runs once on entry
 * and again on each matching server event. Each successful load reports the total unread count to
 * the caller. The filtered list is recomputed on every recomposition from query and unreadOnly.
 * The list lambda is placed either alone or in a 40/60 Row. Selection lives in the caller's
 * selectDialogId, so the caller sees the same selection.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.AppServices
import com.prinevio.mobile.ui.theme.AppTextField
import com.prinevio.mobile.ui.theme.Avatar
import com.prinevio.mobile.ui.theme.CenteredLoading
import com.prinevio.mobile.ui.theme.ErrorBanner
import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.mobile.ui.theme.formatDateTime
import com.prinevio.shared.api.DialogDto
import kotlinx.coroutines.launch

/**
 * A manager's dialogs with a name filter and an unread-only filter. With [showDetailPane] the
 * selected dialog opens beside the list; otherwise a tap goes through [openDialog].
 */
@Composable
fun ManagerChatsScreen(
    openDialog: (String) -> Unit,
    openClientOrders: (String, String) -> Unit,
    onUnreadCountChanged: (Int) -> Unit,
    selectDialogId: MutableState<String?>,
    showDetailPane: Boolean,
    back: () -> Unit = {},
) {
    val api = AppServices.api
    val scope = rememberCoroutineScope()
    val dialogs = remember { mutableStateOf<List<DialogDto>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val unreadOnly = remember { mutableStateOf(false) }

    // Unlike a reset-first load, error is cleared only on success. After a failure the old dialogs
    // stay in place, and the error banner appears only when there are no dialogs to show.
    fun load() {
        scope.launch {
            loading.value = true
            try {
                val list = api.dialogs()
                dialogs.value = list
                error.value = null
                // Sums the unread counts of all dialogs, not only the filtered ones: counts 2, 0
                // and 5 report 7. This runs only after a successful fetch.
                onUnreadCountChanged(list.sumOf { it.unreadCount })
            } catch (e: Exception) {
                error.value = "Не удалось загрузить чаты. Проверьте подключение."
            } finally {
                loading.value = false
            }
        }
    }

    LaunchedEffect(Unit) { load() }

    // New messages and read marks change previews and unread counts, so the list reloads on them.
    LaunchedEffect(Unit) {
        // Collection lasts as long as this composition. Each matching event launches its own load,
        // so a burst of events can start several fetches that each write the states.
        api.eventsFlow().collect {
            if (it.type == "message.new" || it.type == "dialog.read" || it.type == "dialog.updated") load()
        }
    }

    // Trimmed so that "  ann " searches for "ann". A blank query disables the text condition
    // entirely.
    val text = query.value.trim()
    // A dialog must pass both conditions. Null contact fields are dropped, and a case-insensitive
    // substring hit on any remaining field counts: "ann" matches a clientName "Anna" or an email
    // containing "ann".
    val filtered = dialogs.value.filter { d ->
        (!unreadOnly.value || d.unreadCount > 0) &&
            (text.isEmpty() || listOfNotNull(d.clientName, d.clientPhone, d.clientEmail, d.companyName)
                .any { it.contains(text, ignoreCase = true) })
    }

    // The list takes its Modifier as a parameter so the same content can fill the screen or a
    // weighted column of the Row.
    val list: @Composable (Modifier) -> Unit = { modifier ->
        LazyColumn(
            modifier = modifier,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(key = "filters") {
                Column {
                    AppTextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        label = "Поиск клиента",
                    )
                    ComposableSingletonsManagerChatsScreen.spacer()
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The two chips act as one toggle over unreadOnly: exactly one of them is
                        // selected at any time.
                        FilterChip(
                            selected = !unreadOnly.value,
                            onClick = { unreadOnly.value = false },
                            label = ComposableSingletonsManagerChatsScreen.allClientsLabel,
                        )
                        FilterChip(
                            selected = unreadOnly.value,
                            onClick = { unreadOnly.value = true },
                            label = { Text("Непрочитанные", color = appColors.accent) },
                        )
                    }
                }
            }
            when {
                // The spinner shows only before anything has loaded, and the error banner only
                // when there is nothing else to show. The empty card means the server returned no
                // dialogs, and the reset button means the filters hid every dialog.
                loading.value && dialogs.value.isEmpty() -> item(key = "loading") { CenteredLoading() }
                error.value != null && dialogs.value.isEmpty() -> item(key = "error") {
                    // error.value is read again inside the lambda, where it cannot be smart-cast,
                    // hence the empty-string fallback.
                    ErrorBanner(error.value ?: "") { load() }
                }
                dialogs.value.isEmpty() -> item(key = "empty") { ComposableSingletonsManagerChatsScreen.emptyCard() }
                // Resetting clears the query and turns the unread filter off, which brings back
                // the whole loaded list.
                filtered.isEmpty() -> item(key = "reset") {
                    TextButton(
                        onClick = {
                            query.value = ""
                            unreadOnly.value = false
                        },
                        content = ComposableSingletonsManagerChatsScreen.resetFiltersLabel,
                    )
                }
                else -> items(filtered, key = { it.id }) { d ->
                    DialogRow(
                        dialog = d,
                        selected = d.id == selectDialogId.value,
                        onClick = {
                            selectDialogId.value = d.id
                            if (!showDetailPane) openDialog(d.id)
                        },
                    )
                }
            }
        }
    }

    // Wide layout: tapping a row only sets selectDialogId and the pane beside the list shows that
    // dialog. Otherwise the tap also calls openDialog.
    if (showDetailPane) {
        Row(modifier = Modifier.fillMaxSize()) {
            // Weights 0.4 and 0.6 split the width left over after the divider, so a 1000dp row
            // minus the divider gives the list about 40 percent.
            list(Modifier.weight(0.4f).fillMaxHeight())
            VerticalDivider(color = appColors.border)
            Box(modifier = Modifier.weight(0.6f).fillMaxHeight()) {
                // With no selection the detail pane stays blank.
                val selected = selectDialogId.value
                if (selected != null) {
                    // Keyed on the id, so another dialog starts with fresh chat state.
                    key(selected) {
                        // A null client name is passed on as an empty string to openClientOrders.
                        ChatScreen(
                            dialogId = selected,
                            onBack = back,
                            onClientClick = { clientId, name -> openClientOrders(clientId, name ?: "") },
                        )
                    }
                }
            }
        }
    } else {
        list(Modifier.fillMaxSize())
    }
}

@Composable
private fun DialogRow(dialog: DialogDto, selected: Boolean, onClick: () -> Unit) {
    // A selected row uses the accent container and border, and other rows use the plain surface
    // and border.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) appColors.accentContainer else appColors.surface,
        border = BorderStroke(1.dp, if (selected) appColors.accentBorder else appColors.border),
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(dialog.clientName)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = dialog.clientName ?: "Клиент",
                    color = appColors.textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null or blank preview falls back to a label chosen by lastMessageKind: a blank
                // preview with kind "VOICE" shows the voice-message label. Unknown kinds give an
                // empty line.
                Text(
                    text = dialog.lastMessagePreview?.takeIf { it.isNotBlank() } ?: when (dialog.lastMessageKind) {
                        "VOICE" -> "Голосовое сообщение"
                        "DOCUMENT" -> "Документ"
                        "IMAGE" -> "Фото"
                        else -> ""
                    },
                    color = appColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The time line is omitted when lastMessageAt is null.
                dialog.lastMessageAt?.let {
                    Text(formatDateTime(it), color = appColors.textMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
            // The badge appears only for positive counts, so 0 shows nothing.
            if (dialog.unreadCount > 0) {
                Badge(containerColor = appColors.accent) { Text("${dialog.unreadCount}", color = appColors.onAccent) }
            }
        }
    }
}
