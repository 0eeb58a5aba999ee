/*
 * Holds one order stage for kotlinx serialization; its fields with defaults may be absent from
 * decoded input.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class OrderStageDto(
    val code: String,
    val title: String,
    val description: String,
    val index: Int,
    val state: String,
    val requiresClientAction: Boolean = false,
    val clientActionText: String? = null,
    val comment: String? = null,
    val completedAt: String? = null
)
