package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/**
 * A payload holding only items decodes as the final page, with no cursor.
 */
@Serializable
data class MessagePage(
    val items: List<MessageDto>,
    val hasMore: Boolean = false,
    val nextCursor: String? = null
)
