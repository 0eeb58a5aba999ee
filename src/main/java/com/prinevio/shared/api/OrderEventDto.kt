package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/**
 * Запись истории по заказу. Содержит как этапы (stageCode/stageTitle), так и
 * смены статуса (fromStatus/toStatus).
 */
@Serializable
data class OrderEventDto(
    val id: String,
    val orderId: String,
    val fromStatus: String? = null,
    val toStatus: String = "",
    val comment: String? = null,
    val authorId: String? = null,
    val createdAt: String,
    val type: String = "STATUS_CHANGED",
    val stageCode: String? = null,
    val stageTitle: String? = null,
    val changes: List<OrderFieldChange> = emptyList(),
    val authorName: String? = null
)
