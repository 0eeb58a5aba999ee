package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/** Тело POST /api/v1/orders/{id}/cancel; reason may be null. */
@Serializable
data class CancelOrderRequest(val reason: String? = null)
