/*
 * Serializable payload of a required status string and an optional comment that defaults to null.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateOrderStatusRequest(
    val status: String,
    val comment: String? = null
)
