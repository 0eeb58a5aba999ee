/*
 * Serializable chat message record; kind defaults to TEXT, and text and attachment may each be
 * null.
 */
package com.prinevio.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String,
    val dialogId: String,
    val senderId: String,
    val senderRole: UserRole,
    val kind: MessageKind = MessageKind.TEXT,
    val text: String? = null,
    val attachment: ChatAttachment? = null,
    val createdAtEpochMs: Long,
)
