/*
 * Serializable event with a required type string plus optional payload, dialog and order
 * identifiers.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class WsEventDto(
    val type: String,
    val payload: String? = null,
    val dialogId: String? = null,
    val orderId: String? = null,
)
