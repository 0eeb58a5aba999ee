package com.prinevio.shared.api

/**
 * One page of messages; hasMore and nextCursor come from the X-Has-More and X-Next-Cursor headers.
 */
data class MessagePage(val items: List<MessageDto>, val hasMore: Boolean, val nextCursor: String? = null)
