package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/**
 * Detailed order response model.
 * @property order order core fields
 * @property timeline full order timeline events
 * @property stages current stage snapshot
 * @property client client summary details
 */
@Serializable
data class OrderDetailDto(
    val order: OrderDto,
    val timeline: List<OrderEventDto>,
    val stages: List<OrderStageDto> = emptyList(),
    val client: OrderClientDto? = null,
)
