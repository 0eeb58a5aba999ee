/*
 * Fetches the order list through the api, keeps the orders whose clientId matches, and shows them
 * under a header with the client's name and an order count. Three remembered states (orders,
 * loading, error) are written only by load(), which runs in a coroutine from the composition's
 * scope. The LazyColumn reads those states to choose exactly one body item. load() runs on first
 * composition, again when clientId changes, and again from the error banner's retry.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.AppServices
import com.prinevio.mobile.ui.theme.CenteredLoading
import com.prinevio.mobile.ui.theme.EmptyState
import com.prinevio.mobile.ui.theme.ErrorBanner
import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.mobile.ui.theme.ordersCountLabel
import com.prinevio.shared.api.OrderDto
import kotlinx.coroutines.launch

/**
 * One client's orders, picked by clientId out of the manager's list of every order. The top bar
 * with its back arrow belongs to AppRoot, so [back] is not shown here.
 */
@Composable
fun ClientOrdersScreen(
    clientId: String,
    clientName: String,
    openOrder: (String) -> Unit,
    back: () -> Unit,
) {
    val api = AppServices.api
    val scope = rememberCoroutineScope()
    val orders = remember { mutableStateOf<List<OrderDto>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // loading is set and error cleared before the fetch, and finally always clears loading, so a
    // failure cannot leave the spinner up. A failed call leaves orders at its previous value.
    fun load() {
        scope.launch {
            loading.value = true
            error.value = null
            try {
                // Filtering happens on the device with exact string equality: every call downloads
                // the whole list, so 40 orders with 3 matching leave 3.
                orders.value = api.orders(null).filter { it.clientId == clientId }
            } catch (e: Exception) {
                error.value = "Не удалось загрузить заявки клиента. Проверьте подключение."
            } finally {
                loading.value = false
            }
        }
    }

    // load() launches on scope and returns at once, so this effect only starts the fetch.
    LaunchedEffect(clientId) { load() }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The count reads orders.value.size, so it shows 0 until the first load finishes, and
        // after a failed reload it shows the stale size.
        item(key = "header") {
            Column {
                Text(
                    text = clientName.ifBlank { "Клиент" },
                    color = appColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = ordersCountLabel(orders.value.size),
                    color = appColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Copied into a local val so the null check in the when smart-casts it for the banner
        // lambda.
        val message = error.value
        when {
            // Branch order matters. The spinner shows only while nothing is loaded yet, so a
            // reload keeps the current list visible. An error is checked before the list, so it
            // replaces stale orders once loading is false.
            loading.value && orders.value.isEmpty() -> item(key = "loading") { CenteredLoading() }
            message != null -> item(key = "error") { ErrorBanner(message) { load() } }
            // Reached only after a successful load in which no order matched this clientId.
            orders.value.isEmpty() -> item(key = "empty") {
                EmptyState(Icons.Outlined.ReceiptLong, "Заявок нет", "У этого клиента пока нет заявок.")
            }
            else -> items(orders.value, key = { it.id }) { order ->
                OrderCard(order, onClick = { openOrder(order.id) })
            }
        }
    }
}
