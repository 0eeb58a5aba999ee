/*
 * Renders the order at a given index as a card; tapping it passes that order's id to onOpenOrder.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.prinevio.shared.api.OrderDto

@Composable
internal fun LazyItemScope.OrderItemContent(items: List<OrderDto>, index: Int, onOpenOrder: (String) -> Unit) {
    val order = items[index]
    OrderCard(order) { onOpenOrder(order.id) }
}
