package com.prinevio.mobile.ui

import androidx.compose.runtime.MutableState
import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.OrderDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Fetches both lists in parallel and publishes them only once both have arrived.
private suspend fun CoroutineScope.loadOrders(
    api: ApiClient,
    activeOrders: MutableState<List<OrderDto>>,
    archiveOrders: MutableState<List<OrderDto>>,
) {
    // Both requests start before either is awaited, so they run concurrently.
    val active = async { api.orders(false) }
    val archive = async { api.orders(true) }
    val activeList = active.await()
    val archiveList = archive.await()
    // Neither list is assigned unless both requests succeed; a failure in either leaves both
    // unchanged.
    activeOrders.value = activeList
    archiveOrders.value = archiveList
}

/**
 * Reloads both lists in the background. A failure keeps the lists as they were and sets the error
 * message; the loading flag is cleared either way.
 */
internal fun load(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: ApiClient,
    activeOrders: MutableState<List<OrderDto>>,
    archiveOrders: MutableState<List<OrderDto>>,
) {
    scope.launch {
        loading.value = true
        error.value = null
        try {
            // The inner scope turns a failed request into an exception caught below instead of a
            // failure of the launched job.
            coroutineScope { loadOrders(api, activeOrders, archiveOrders) }
        } catch (_: Throwable) {
            error.value = "Не удалось загрузить заявки. Проверьте подключение."
        } finally {
            // Runs on success and on failure alike, so the refresh button is always
            // re-enabled.
            loading.value = false
        }
    }
}
