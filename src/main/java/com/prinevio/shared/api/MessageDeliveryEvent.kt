package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/**
 * 한 메시지가 받는 사람 단말에 전달되었음을 알리는 페이로드.
 */
@Serializable
data class MessageDeliveryEvent(
    val messageId: String,
    val deliveredAt: String,
)
