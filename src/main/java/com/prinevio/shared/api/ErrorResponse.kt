/*
 * Serializable error payload, where message may be absent and defaults to null.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String,
    val message: String? = null,
)
