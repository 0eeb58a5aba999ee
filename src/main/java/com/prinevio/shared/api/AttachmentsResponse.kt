package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/** Ответ GET /api/v1/chat/dialogs/{id}/attachments. */
@Serializable
data class AttachmentsResponse(
    val items: List<DialogAttachment>,
)
