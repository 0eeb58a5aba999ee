/*
 * Shows an order's timeline, newest first. OrderDetailLoadAction receives the scope, api, orderId
 * and the three remembered states, while this screen only reads those states. The same action
 * object is invoked for the first load, which is keyed on orderId, and as the error banner's
 * retry.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.AppServices
import com.prinevio.mobile.ui.theme.AppCard
import com.prinevio.mobile.ui.theme.CenteredLoading
import com.prinevio.mobile.ui.theme.ErrorBanner
import com.prinevio.shared.api.OrderDetailDto

/** The order's full timeline, newest first as the server sends it. */
@Composable
fun HistoryScreen(orderId: String) {
    val api = AppServices.api
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val detail = remember { mutableStateOf<OrderDetailDto?>(null) }
    // remember(orderId) builds a new action when the id changes, so reload and retry always target
    // the current order.
    val reload = remember(orderId) { OrderDetailLoadAction(scope, api, orderId, loading, error, detail) }

    LaunchedEffect(orderId) { reload() }

    val orderDetail = detail.value
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
    ) {
        // The banner sits above whatever the when below emits, so a failed reload still shows an
        // already loaded timeline beneath it.
        error.value?.let {
            item { ErrorBanner(it, onRetry = reload) }
            item(content = ComposableSingletonsOrderHistoryScreen.spacer)
        }
        when {
            // With no detail and loading finished, nothing is emitted here, so after a failure
            // only the banner remains.
            orderDetail == null -> if (loading.value) item { CenteredLoading("Загружаем историю…") }
            orderDetail.timeline.isEmpty() -> item(content = ComposableSingletonsOrderHistoryScreen.emptyCard)
            else -> items(orderDetail.timeline, key = { it.id }) { event ->
                AppCard { EventRow(event) }
                // The spacer lambda is called with this item's LazyItemScope as its receiver, so
                // each card is followed by a gap inside the same item.
                ComposableSingletonsOrderHistoryScreen.spacer(this)
            }
        }
    }
}
