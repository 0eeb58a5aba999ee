package com.prinevio.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.AppServices
import com.prinevio.mobile.ui.theme.AppCard
import com.prinevio.mobile.ui.theme.AppPalette
import com.prinevio.mobile.ui.theme.CenteredLoading
import com.prinevio.mobile.ui.theme.ErrorBanner
import com.prinevio.mobile.ui.theme.SecondaryButton
import com.prinevio.mobile.ui.theme.StatusBadge
import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.mobile.ui.theme.formatDateTime
import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.OrderDetailDto
import com.prinevio.shared.api.OrderEventDto
import com.prinevio.shared.api.OrderStageDto
import com.prinevio.shared.model.ServiceStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val serviceLabels = mapOf(
    "REMOVAL" to "Удаление информации",
    "REPUTATION" to "Репутация",
    "SECURITY" to "Безопасность",
    "WEBSITE" to "Сайты",
    "CALLBACK" to "Обратный звонок",
)

/** Loads the order detail in the background; a failure keeps the last detail and sets the error. */
internal fun loadOrderDetail(
    scope: CoroutineScope,
    api: ApiClient,
    orderId: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    detail: MutableState<OrderDetailDto?>,
) {
    scope.launch {
        loading.value = true
        error.value = null
        try {
            detail.value = api.orderDetail(orderId)
        } catch (_: Throwable) {
            error.value = "Не удалось загрузить заявку. Проверьте подключение."
        } finally {
            loading.value = false
        }
    }
}

@Composable
fun OrderDetailScreen(
    orderId: String,
    onOpenChat: () -> Unit,
    onOpenDialog: (String) -> Unit,
    onEdit: (String) -> Unit,
    onHistory: (String) -> Unit,
) {
    val api = AppServices.api
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val detail = remember { mutableStateOf<OrderDetailDto?>(null) }
    val reload = remember(orderId) { OrderDetailLoadAction(scope, api, orderId, loading, error, detail) }
    var showCancel by remember { mutableStateOf(false) }
    var cancelling by remember { mutableStateOf(false) }
    val user = api.session.user
    val isManager = user?.role == "MANAGER" || user?.role == "ADMIN"

    LaunchedEffect(orderId) { reload() }
    LaunchedEffect(orderId) {
        api.eventsFlow().collect(OrderDetailReloadCollector(orderId, scope, api, loading, error, detail))
    }

    fun cancel() {
        showCancel = false
        scope.launch {
            cancelling = true
            try {
                detail.value = api.cancelOrder(orderId)
            } catch (_: Throwable) {
                error.value = "Не удалось отменить заявку. Попробуйте ещё раз."
            } finally {
                cancelling = false
            }
        }
    }

    val orderDetail = detail.value
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        error.value?.let {
            ErrorBanner(it, onRetry = reload)
            Spacer(Modifier.height(16.dp))
        }
        if (orderDetail == null) {
            if (loading.value) CenteredLoading("Загружаем заявку…")
        } else {
            val order = orderDetail.order
            Row(verticalAlignment = Alignment.Top) {
                Text(order.title, Modifier.weight(1f), color = appColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.width(10.dp))
                StatusBadge(order.status)
            }
            order.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = appColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(4.dp))
            Text("Обновлено ${formatDateTime(order.updatedAt)}", color = appColors.textMuted, style = MaterialTheme.typography.bodySmall)

            order.whatNext?.let { whatNext ->
                SectionTitle("Что дальше")
                AppCard {
                    Text(whatNext, color = appColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
                    if (order.requiresClientAction) {
                        order.clientActionText?.let {
                            Spacer(Modifier.height(6.dp))
                            Text(it, color = appColors.warning, style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(Modifier.clickable(onClick = onOpenChat).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            WhatNextActionContent(appColors.accent, "Написать в чат")
                        }
                    }
                }
            }

            if (orderDetail.stages.isNotEmpty()) {
                SectionTitle("Этапы")
                AppCard { OrderStagesContent(orderDetail, order)(this) }
            }

            SectionTitle("Детали")
            AppCard { OrderDetailColumnContent(order, context) }

            if (isManager) {
                SectionTitle("Клиент")
                AppCard { ClientInfoContent(orderDetail.client, order, onOpenDialog, context) }
            }

            SectionTitle("История")
            AppCard {
                // The timeline comes newest first; the preview shows its three latest events.
                orderDetail.timeline.take(3).forEachIndexed { i, event ->
                    if (i > 0) RowDivider()
                    EventRow(event)
                }
                TextButton(onClick = { onHistory(order.id) }, content = ComposableSingletonsOrderDetailScreen.historyLabel)
            }

            if (order.canEditDetails) {
                Spacer(Modifier.height(20.dp))
                SecondaryButton("Редактировать", { onEdit(order.id) })
            }
            if (order.canCancel) {
                Spacer(Modifier.height(10.dp))
                SecondaryButton("Отменить заявку", { showCancel = true }, loading = cancelling, destructive = true)
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (showCancel) {
        AlertDialog(
            onDismissRequest = { showCancel = false },
            confirmButton = {
                TextButton(onClick = { cancel() }) { Text("Отменить заявку", color = appColors.danger) }
            },
            dismissButton = {
                TextButton(onClick = { showCancel = false }, content = ComposableSingletonsOrderDetailScreen.keepLabel)
            },
            title = ComposableSingletonsOrderDetailScreen.cancelTitle,
            containerColor = appColors.surfaceHigh,
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    Spacer(Modifier.height(20.dp))
    Text(text, color = appColors.textPrimary, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(10.dp))
}

/**
 * One stage of the order. Stages before the order's current one are done, and every stage is done
 * once the order is; the current stage of an open order is accented.
 */
@Composable
internal fun StageItem(stage: OrderStageDto, isLast: Boolean, orderStatus: String, stageIndex: Int) {
    val done = stage.index < stageIndex || orderStatus == "DONE"
    val current = !done && stage.index == stageIndex && orderStatus != "CANCELED"
    Row(verticalAlignment = Alignment.Top) {
        Icon(
            if (done) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (done) appColors.success else if (current) appColors.accent else appColors.textMuted,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(stage.title, color = if (current) appColors.accent else appColors.textPrimary, style = MaterialTheme.typography.titleSmall)
            Text(stage.description, color = appColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            if (stage.requiresClientAction) {
                stage.clientActionText?.let { Text(it, color = appColors.warning, style = MaterialTheme.typography.bodySmall) }
            }
            stage.comment?.let { Text(it, color = appColors.textSecondary, style = MaterialTheme.typography.bodySmall) }
            stage.completedAt?.let { Text(formatDateTime(it), color = appColors.textMuted, style = MaterialTheme.typography.bodySmall) }
        }
    }
    if (!isLast) RowDivider()
}

/** A stage event, a change of details, or a change of status. */
internal fun eventPresentation(event: OrderEventDto, colors: AppPalette): EventPresentation = when {
    event.stageTitle != null ->
        EventPresentation("Этап: ${event.stageTitle}", Icons.Outlined.Flag, colors.accent, colors.accentContainer)
    event.changes.isNotEmpty() ->
        EventPresentation("Изменены детали", Icons.Outlined.Edit, colors.info, colors.infoContainer)
    else -> EventPresentation(
        ServiceStatus.entries.firstOrNull { it.name == event.toStatus }?.label ?: event.toStatus,
        Icons.Outlined.Sync,
        when (event.toStatus) {
            "DONE" -> colors.success
            "CANCELED" -> colors.danger
            else -> colors.accent
        },
        colors.surfaceHigh,
    )
}

/** One timeline event: its label, date and author, comment, and changed fields. */
@Composable
internal fun EventRow(event: OrderEventDto) {
    val presentation = eventPresentation(event, appColors)
    Row(verticalAlignment = Alignment.Top) {
        Surface(shape = CircleShape, color = presentation.container) {
            Icon(presentation.icon, contentDescription = null, modifier = Modifier.padding(6.dp).size(16.dp), tint = presentation.color)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(presentation.label, color = appColors.textPrimary, style = MaterialTheme.typography.titleSmall)
            Text(
                listOfNotNull(formatDateTime(event.createdAt), event.authorName).joinToString(" · "),
                color = appColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            event.comment?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = appColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            event.changes.forEach { change ->
                Text(
                    "${change.label}: ${change.from ?: "—"} → ${change.to ?: "—"}",
                    color = appColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
