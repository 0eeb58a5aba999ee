/*
 * Serializable payload of a stage code with optional comment and client-action fields; omitted
 * fields default to null or false.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateOrderStageRequest(
    val stageCode: String,
    val comment: String? = null,
    val requiresClientAction: Boolean = false,
    val clientActionText: String? = null
)
