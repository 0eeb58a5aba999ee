/*
 * Serializable message-send payload whose kind defaults to TEXT, with optional text, attachment
 * and idempotencyKey.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val kind: String = "TEXT",
    val text: String? = null,
    val attachment: AttachmentDto? = null,
    val idempotencyKey: String? = null,
)
