package com.prinevio.mobile.ui

import androidx.compose.runtime.MutableState
import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.OrderDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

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
