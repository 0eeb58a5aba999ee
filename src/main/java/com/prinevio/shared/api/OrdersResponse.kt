/*
 * Wraps a list of OrderDto items in a single serializable response object.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class OrdersResponse(
    val items: List<OrderDto>
)
