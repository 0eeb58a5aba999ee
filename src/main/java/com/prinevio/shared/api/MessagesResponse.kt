/*
 * Serializable wrapper that holds only a list of MessageDto items, with no paging fields of its
 * own.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(val items: List<MessageDto>)
