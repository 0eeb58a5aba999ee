/*
 * Filters a stream of socket events down to those that should refresh one order's detail. Matching
 * events go to the shared loadOrderDetail routine, along with the same loading, error and detail
 * state holders.
 */
package com.prinevio.mobile.ui

import androidx.compose.runtime.MutableState

import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.OrderDetailDto
import com.prinevio.shared.api.WsEventDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Reloads the order detail when a socket event concerns this order (or no order at all).
internal class OrderDetailReloadCollector(
    private val orderId: String,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val detail: MutableState<OrderDetailDto?>
) : FlowCollector<WsEventDto> {
    override suspend fun emit(event: WsEventDto) {
        // A null order id counts as a match, so an event without an id refreshes this screen too.
        val matchesOrder = event.orderId == null || event.orderId == orderId
        // Only the two order event types qualify. For example, an order.updated event carrying
        // another order's id fails the match and is ignored.
        val shouldReload = matchesOrder && (
                event.type == "order.updated" ||
                        event.type == "order.status_changed"
                )
        if (shouldReload) {
            loadOrderDetail(scope, api, orderId, loading, error, detail)
        }
    }
}
