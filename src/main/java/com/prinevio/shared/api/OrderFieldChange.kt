package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/**
 * One changed field of an order, with its old and new value.
 */
@Serializable
data class OrderFieldChange(
    val field: String,
    val label: String,
    val from: String? = null,
    val to: String? = null,
    val kind: String = "TEXT",
)
