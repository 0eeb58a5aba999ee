/*
 * Reacts to WebSocket events by reloading the active and archive order lists through load whenever
 * an order's status changes or an order is updated. Every other event type is ignored.
 */
package com.prinevio.mobile.ui

import androidx.compose.runtime.MutableState

import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.OrderDto
import com.prinevio.shared.api.WsEventDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class TrackingScreenWsCollector(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val api: ApiClient,
    private val activeOrders: MutableState<List<OrderDto>>,
    private val archiveOrders: MutableState<List<OrderDto>>,
) : FlowCollector<WsEventDto> {
    override suspend fun emit(dto: WsEventDto) {
        // Only the type string is checked and the event's other fields are not read, so each
        // matching event triggers a full reload.
        if (dto.type == "order.status_changed" || dto.type == "order.updated") {
            load(scope, loading, error, api, activeOrders, archiveOrders)
        }
    }
}
