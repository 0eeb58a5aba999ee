package com.prinevio.mobile.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.AppServices
import com.prinevio.mobile.PrefsStore
import com.prinevio.mobile.ui.theme.AppCard
import com.prinevio.mobile.ui.theme.StatusBadge
import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.mobile.ui.theme.formatDateTime
import com.prinevio.mobile.ui.theme.ordersCountLabel
import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.OrderDto
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun TrackingScreen(
    helperDismissed: Boolean,
    onCreateRequest: () -> Unit,
    onCallback: () -> Unit,
    onOpenOrder: (String) -> Unit,
) {
    val api = AppServices.api
    val context = LocalContext.current
    // The application context keeps the store from holding on to the Activity. remember keeps a
    // single instance across recompositions.
    val prefsStore = remember { PrefsStore(context.applicationContext) }
    var activeOrders by remember { mutableStateOf<List<OrderDto>>(emptyList()) }
    var archiveOrders by remember { mutableStateOf<List<OrderDto>>(emptyList()) }
    var archiveSelected by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Starts as true so the helper card stays hidden until the stored flag has been read;
    // otherwise it could flash on screen and then vanish.
    var startHelperDismissed by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        // If reading the preference throws, the card stays hidden rather than being shown by
        // mistake.
        startHelperDismissed = runCatching { prefsStore.startHelperDismissed() }.getOrDefault(true)
    }

    val user = api.session.user
    // A missing user is treated as a non-manager and gets the create and callback buttons.
    val isManager = user?.role == "MANAGER" || user?.role == "ADMIN"
    // Recomputed on every recomposition, so switching tabs immediately shows the other cached list
    // without reloading.
    val visibleOrders = if (archiveSelected) archiveOrders else activeOrders

    fun dismissStartHelper() {
        // The state is set before the write, so the card disappears at once. A failed write is
        // ignored, so the card can show again on the next launch.
        startHelperDismissed = true
        scope.launch {
            runCatching { prefsStore.setStartHelperDismissed(true) }
        }
    }

    fun load() {
        scope.launch {
            isLoading = true
            errorMessage = null
            try {
                // Both requests run in parallel inside one scope. If either one fails, the other
                // is cancelled and the error reaches the catch below. If the active request fails,
                // neither list changes. If only the archive request fails, the active list has
                // already been replaced and the archive keeps its old contents.
                coroutineScope {
                    val activeRequest = async { api.orders() }
                    val archivedRequest = async { api.archivedOrders() }
                    activeOrders = activeRequest.await().orders
                    archiveOrders = archivedRequest.await().items
                }
            } catch (_: Throwable) {
                errorMessage = "Не удалось загрузить заявки. Проверьте подключение."
            } finally {
                // Runs on success and on failure alike, so the refresh button is always
                // re-enabled.
                isLoading = false
            }
        }
    }

    LaunchedEffect(Unit) {
        load()
    }

    // Reload the lists whenever the server pushes an event
    LaunchedEffect(Unit) {
        // Collection lasts as long as this screen is in composition. Every event reloads both
        // lists in full, and a load can start while another is still running.
        api.eventsFlow().collect {
            load()
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 16.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (isManager) "Все заявки" else "Мои заявки",
                    modifier = Modifier.semantics { heading() },
                    color = appColors.textPrimary,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = when {
                        // Checked in this order so that an empty archive shows a title rather than
                        // "0 в архиве".
                        archiveSelected && archiveOrders.isEmpty() -> "Архив заявок"
                        archiveSelected -> "${archiveOrders.size} в архиве"
                        activeOrders.isEmpty() -> "Активные заявки"
                        else -> ordersCountLabel(activeOrders.size)
                    },
                    color = appColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Disabled during a load so that repeated taps do not start overlapping requests.
            IconButton(
                onClick = { load() },
                enabled = !isLoading,
            ) {
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = "Обновить список",
                    modifier = Modifier.size(22.dp),
                    tint = if (isLoading) appColors.textMuted else appColors.accent,
                )
            }
        }
        // The counts reflect the last successful load and are 0 before the first one.
        ScopeTabs(
            archiveSelected = archiveSelected,
            activeCount = activeOrders.size,
            archiveCount = archiveOrders.size,
            onSelect = { archiveSelected = it },
        )
        Spacer(modifier = Modifier.height(4.dp))
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The create and callback actions appear only for non-managers, and only on the active
            // tab.
            if (!isManager && !archiveSelected) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The helper shows only when both the caller's flag and the stored flag
                        // are false.
                        if (!helperDismissed && !startHelperDismissed) {
                            StartHelperCard(
                                onDismiss = ::dismissStartHelper,
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(
                                onClick = onCreateRequest,
                                modifier = Modifier.weight(1f),
                            ) {
                                Text("Новая заявка")
                            }
                            OutlinedButton(
                                onClick = onCallback,
                                modifier = Modifier.weight(1f),
                            ) {
                                Text("Обратный звонок")
                            }
                        }
                    }
                }
            }
            // The full-screen loading and error placeholders are used only while both lists are
            // empty. Once either list has data, a failed reload shows the banner above the cached
            // orders instead. A tab that is empty while the other tab has data shows the empty
            // placeholder, even after an error.
            if (isLoading && activeOrders.isEmpty() && archiveOrders.isEmpty()) {
                item { LoadingPlaceholder() }
            } else if (errorMessage != null && activeOrders.isEmpty() && archiveOrders.isEmpty()) {
                item {
                    ErrorPlaceholder(
                        errorMessage = errorMessage,
                        onRetry = { load() },
                    )
                }
            } else if (visibleOrders.isEmpty()) {
                item { EmptyPlaceholder(archiveSelected = archiveSelected) }
            } else {
                if (errorMessage != null) {
                    item {
                        ErrorBanner(
                            errorMessage = errorMessage,
                            onRetry = { load() },
                        )
                    }
                }
                // Order ids serve as LazyColumn keys, so they must be unique within a list; a
                // duplicate id throws at runtime.
                items(visibleOrders, key = { it.id }) { order ->
                    OrderCard(order, onClick = { onOpenOrder(order.id) })
                }
            }
        }
    }
}

@Composable
private fun StartHelperCard(onDismiss: () -> Unit) {
    AppCard {
        Text(
            text = "С чего начать",
            color = appColors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "Быстрый старт в три шага:",
            color = appColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(modifier = Modifier.height(14.dp))
        HelperStep(
            number = "1",
            title = "Создайте заявку",
            description = "Выберите услугу и опишите ситуацию.",
        )
        Spacer(modifier = Modifier.height(10.dp))
        HelperStep(
            number = "2",
            title = "Следите за статусом",
            description = "Этапы и обновления появятся в списке заявок.",
        )
        Spacer(modifier = Modifier.height(10.dp))
        HelperStep(
            number = "3",
            title = "Общайтесь в чате",
            description = "Менеджер ответит и поможет по делу.",
        )
        Spacer(modifier = Modifier.height(8.dp))
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Скрыть")
        }
    }
}

@Composable
private fun HelperStep(number: String, title: String, description: String) {
    Row(verticalAlignment = Alignment.Top) {
        Surface(
            modifier = Modifier.size(28.dp),
            shape = CircleShape,
            color = appColors.accentContainer,
            border = BorderStroke(1.dp, appColors.accentBorder),
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = number,
                    color = appColors.accent,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = appColors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = description,
                color = appColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun ScopeTabs(
    archiveSelected: Boolean,
    activeCount: Int,
    archiveCount: Int,
    onSelect: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(appColors.surface)
            .border(1.dp, appColors.border, RoundedCornerShape(14.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ScopeTab(
            label = "Активные",
            count = activeCount,
            selected = !archiveSelected,
            modifier = Modifier.weight(1f),
            onClick = { onSelect(false) },
        )
        ScopeTab(
            label = "Архив",
            count = archiveCount,
            selected = archiveSelected,
            modifier = Modifier.weight(1f),
            onClick = { onSelect(true) },
        )
    }
}

@Composable
private fun ScopeTab(
    label: String,
    count: Int,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Clipping comes before selectable so the ripple stays inside the rounded shape.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.Tab,
            ),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) appColors.accentContainer else appColors.surface,
        border = if (selected) BorderStroke(1.dp, appColors.accentBorder) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            Text(
                text = label,
                color = if (selected) appColors.textPrimary else appColors.textSecondary,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
            )
            Spacer(modifier = Modifier.width(6.dp))
            Surface(
                shape = CircleShape,
                color = if (selected) appColors.accent else appColors.surfaceHighest,
            ) {
                Text(
                    text = count.toString(),
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                    color = if (selected) appColors.accentOn else appColors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
private fun OrderCard(
    order: OrderDto,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = appColors.surface),
        border = BorderStroke(1.dp, appColors.border),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    text = order.title,
                    modifier = Modifier.weight(1f),
                    color = appColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.width(10.dp))
                StatusBadge(order.status)
            }
            // A null or blank description drops both the spacer and the text, so the card does not
            // get an empty gap.
            order.description?.takeIf { it.isNotBlank() }?.let { body ->
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = body,
                    color = appColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Обновлено ${formatDateTime(order.updatedAt)}",
                    modifier = Modifier.weight(1f),
                    color = appColors.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Surface(
                    shape = CircleShape,
                    color = appColors.surfaceHighest,
                ) {
                    // Decorative only; the whole card is the click target, so screen readers get
                    // no separate label for the chevron.
                    Icon(
                        imageVector = Icons.Filled.ChevronRight,
                        contentDescription = null,
                        modifier = Modifier.padding(3.dp).size(14.dp),
                        tint = appColors.textSecondary,
                    )
                }
            }
        }
    }
}
