package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/** Message as serialized over the wire. */
@Serializable
data class MessageDto(
    val id: String,
    val dialogId: String,
    val senderId: String,
    val senderRole: String,
    val kind: String,
    val text: String? = null,
    val attachment: AttachmentDto? = null,
    val createdAt: String,
    val delivered: Boolean = true,
    val read: Boolean = false,
    val senderName: String? = null,
    val readAt: String? = null,
    val deliveredAt: String? = null
)
