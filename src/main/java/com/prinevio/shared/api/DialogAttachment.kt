package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/** Вложение диалога: сообщение, в котором оно пришло, и сам файл. */
@Serializable
data class DialogAttachment(
    val messageId: String,
    val createdAt: String,
    val attachment: AttachmentDto,
)
