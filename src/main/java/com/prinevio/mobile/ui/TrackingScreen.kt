/*
 * Builds the order-tracking screen: a header with a title, a count line and a refresh button, two
 * tabs for active and archived orders, and a lazy list of rows. TrackingScreen owns all state as
 * remembered MutableState holders: the two order lists, the selected tab, the loading flag, the
 * error text and the helper-dismissed flag. It passes the holders themselves, not their values, to
 * load, the event collector and the list builder, so every writer and reader shares the same
 * state. trackingListItems reads that state and picks which rows to emit in a fixed priority. The
 * remaining composables are stateless pieces that draw from their arguments.
 */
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import com.prinevio.mobile.ui.theme.CenteredLoading
import com.prinevio.mobile.ui.theme.StatusBadge
import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.mobile.ui.theme.formatDateTime
import com.prinevio.mobile.ui.theme.ordersCountLabel
import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.OrderDto
import kotlinx.coroutines.CoroutineScope

/**
 * simpleMode is only forwarded to the start helper item, and onOpenOrder is only forwarded to the
 * order rows.
 */
@Composable
fun TrackingScreen(
    simpleMode: Boolean,
    onCreateRequest: () -> Unit,
    onCallback: () -> Unit,
    onOpenOrder: (String) -> Unit,
) {
    val api = AppServices.api
    val context = LocalContext.current
    // Built from the application context rather than the activity context, and remember keeps one
    // instance across recompositions.
    val prefsStore = remember { PrefsStore(context.applicationContext) }
    // Both lists start empty, and trackingListItems reads "both empty" as "nothing loaded yet"
    // when deciding between the full-screen spinner, the error banner and real rows.
    val activeOrders = remember { mutableStateOf<List<OrderDto>>(emptyList()) }
    val archiveOrders = remember { mutableStateOf<List<OrderDto>>(emptyList()) }
    // 0 is the active tab, 1 the archive.
    val selectedTab = remember { mutableStateOf(0) }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Starts as true so the helper card stays hidden until the stored preference has been read,
    // which keeps it from flashing for users who already dismissed it.
    val startHelperDismissed = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        // Any exception from the preference read is swallowed and the helper stays hidden.
        startHelperDismissed.value = runCatching { prefsStore.startHelperDismissed() }.getOrDefault(true)
    }

    // Read directly from the session during composition; this value is not a snapshot state holder
    // declared here.
    val user = api.session.user
    // Exact string match on the role. A null user or any other role counts as a customer, which
    // shows the "Мои заявки" title and allows the start helper card.
    val isManager = user?.role == "MANAGER" || user?.role == "ADMIN"
    val archiveSelected = selectedTab.value == 1
    // Recomputed on every recomposition, so switching tabs or finishing a load immediately changes
    // which list is passed to the lazy column.
    val visibleOrders = if (archiveSelected) archiveOrders.value else activeOrders.value

    LaunchedEffect(Unit) {
        // The first load uses the same call as the refresh button, with the same holders, so both
        // paths fill the lists the same way.
        load(scope, isLoading, errorMessage, api, activeOrders, archiveOrders)
    }

    // Reload the lists whenever the server reports an order change
    LaunchedEffect(Unit) {
        // Collection lasts as long as this screen is in composition. Each order event reloads both
        // lists in full, and a load can start while another is still running.
        api.eventsFlow().collect(TrackingScreenWsCollector(scope, isLoading, errorMessage, api, activeOrders, archiveOrders))
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 16.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight gives the title column all width left after the refresh button, so long
            // titles never push the button off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (isManager) "Все заявки" else "Мои заявки",
                    modifier = Modifier.semantics { heading() },
                    color = appColors.textPrimary,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(modifier = Modifier.height(2.dp))
                // Empty lists get a generic label instead of a zero count. For example, an archive
                // tab with 3 orders shows "3 в архиве", while an active tab with 5 orders shows
                // whatever ordersCountLabel(5) returns.
                Text(
                    text = when {
                        archiveSelected && archiveOrders.value.isEmpty() -> "Архив заявок"
                        archiveSelected -> "${archiveOrders.value.size} в архиве"
                        activeOrders.value.isEmpty() -> "Активные заявки"
                        else -> ordersCountLabel(activeOrders.value.size)
                    },
                    color = appColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Disabled while isLoading is true, so the button cannot start a second load on top of
            // one already running; order events are not blocked by this.
            IconButton(
                onClick = { load(scope, isLoading, errorMessage, api, activeOrders, archiveOrders) },
                enabled = !isLoading.value,
            ) {
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = "Обновить список",
                    modifier = Modifier.size(22.dp),
                    tint = if (isLoading.value) appColors.textMuted else appColors.accent,
                )
            }
        }
        // The tab row speaks in booleans and the screen stores an index, so true maps to 1
        // (archive) and false to 0 (active), matching the selectedTab encoding.
        ScopeTabs(
            archiveSelected = archiveSelected,
            activeCount = activeOrders.value.size,
            archiveCount = archiveOrders.value.size,
            onSelect = { selectedTab.value = if (it) 1 else 0 },
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The content object is rebuilt on each recomposition from the current visibleOrders and
        // the state holders. onTabSelected writes the raw index, so callers must use 0 or 1.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = TrackingItemsBuilder(
                simpleMode = simpleMode,
                tabOrders = visibleOrders,
                loading = isLoading,
                scope = scope,
                prefs = prefsStore,
                showRequest = !isManager,
                onCreateRequest = onCreateRequest,
                onCallback = onCallback,
                startHelperDismissed = startHelperDismissed,
                error = errorMessage,
                activeOrders = activeOrders,
                archiveOrders = archiveOrders,
                selectedTab = selectedTab,
                api = api,
                onTabSelected = { selectedTab.value = it },
                onOpenOrder = onOpenOrder,
            ),
        )
    }
}

/**
 * Emits the list rows into listScope. The helper card comes first when allowed, then exactly one
 * of four branches: spinner, error banner, empty state, or the order rows with an optional error
 * item on top.
 */
internal fun trackingListItems(
    simpleMode: Boolean,
    tabOrders: List<OrderDto>,
    loading: MutableState<Boolean>,
    scope: CoroutineScope,
    prefs: PrefsStore,
    showRequest: Boolean,
    onCreateRequest: () -> Unit,
    onCallback: () -> Unit,
    startHelperDismissed: MutableState<Boolean>,
    error: MutableState<String?>,
    activeOrders: MutableState<List<OrderDto>>,
    archiveOrders: MutableState<List<OrderDto>>,
    selectedTab: MutableState<Int>,
    api: ApiClient,
    onTabSelected: (Int) -> Unit,
    onOpenOrder: (String) -> Unit,
    listScope: LazyListScope,
) = with(listScope) {
    // Shown only to non-managers on the active tab, and checked before the loading and error
    // branches, so it can sit above the spinner or the banner.
    if (showRequest && selectedTab.value == 0) {
        item {
            TrackingScreenStartHelperItem(scope, prefs, simpleMode, onCreateRequest, onCallback, startHelperDismissed)
        }
    }
    // The spinner takes over only when both lists are empty. If active holds 2 orders and archive
    // holds 0, a reload skips this branch and keeps showing the 2 rows.
    if (loading.value && activeOrders.value.isEmpty() && archiveOrders.value.isEmpty()) {
        item { CenteredLoading("Загружаем заявки…") }
    } else if (error.value != null && activeOrders.value.isEmpty() && archiveOrders.value.isEmpty()) {
        item {
            ErrorBannerItem(scope, api, loading, error, activeOrders, archiveOrders)
        }
    } else if (tabOrders.isEmpty()) {
        // Checks just the visible tab. With active empty and archive holding 4, the active tab
        // shows the empty state, not the spinner or the banner.
        item { EmptyStateItem(showArchive = selectedTab.value == 1) }
    } else {
        // With data on screen, a failed reload shows a separate error item above the existing rows
        // instead of replacing them.
        if (error.value != null) {
            item {
                TrackingScreenErrorItem(scope, api, error, loading, activeOrders, archiveOrders)
            }
        }
        // Keys come from each order's id, so ids must be unique within tabOrders, because the lazy
        // list rejects duplicate keys. Stable keys keep row state attached to the same order
        // across reloads.
        items(tabOrders.size, key = ItemKeyLookup({ it.id }, tabOrders), contentType = ContentTypeLookup(NullContentType, tabOrders)) { index ->
            OrderItemContent(tabOrders, index, onOpenOrder)
        }
    }
}

/**
 * A fixed three-step guide. Its only action calls onDismiss, and remembering the dismissal is left
 * to the caller.
 */
@Composable
internal fun StartHelperCard(onDismiss: () -> Unit) {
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

/**
 * A fixed 28dp numbered circle with a text column taking the rest of the width. Top alignment
 * keeps the circle level with the title when the description wraps.
 */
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

/**
 * Two equal-width tabs driven by one boolean, so exactly one tab is always marked selected.
 */
@Composable
private fun ScopeTabs(
    archiveSelected: Boolean,
    activeCount: Int,
    archiveCount: Int,
    onSelect: (Boolean) -> Unit,
) {
    // Modifier order matters: the outer padding is a margin, the clip and background follow the
    // rounded shape, the border is drawn on that shape, and the last padding insets the tabs 4dp
    // inside the border.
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
    // Clipping before selectable keeps the press ripple inside the rounded shape. Role.Tab with
    // the selected flag lets accessibility services announce the tab and its state.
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
            // The count pill uses the accent colour on the selected tab and a neutral surface
            // otherwise; its contents come from ScopeTabLabel.
            Surface(
                shape = CircleShape,
                color = if (selected) appColors.accent else appColors.surfaceHighest,
            ) {
                ScopeTabLabel(count, selected)
            }
        }
    }
}

@Composable
internal fun OrderCard(
    order: OrderDto,
    onClick: () -> Unit,
) {
    // The whole card is the click target, so tapping anywhere on it calls onClick.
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
                // Weight leaves fixed room for the status badge, and the title is cut to two lines
                // with an ellipsis.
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
            // Shown only when the description is non-null and not blank. The spacer sits inside
            // the let, so no gap remains when there is no body.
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
                    // The chevron is decorative, so its null content description keeps screen
                    // readers from announcing it separately from the card.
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
