package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/**
 * Диалог с клиентом.
 *
 * [clientName] может быть null. [lastMessage*] — превью последнего сообщения: текст, kind и время.
 */
@Serializable
data class DialogDto(
    val id: String,
    val clientId: String,
    val createdAt: String,
    val clientName: String? = null,
    val clientPhone: String? = null,
    val clientEmail: String? = null,
    val clientType: String? = null,
    val companyName: String? = null,
    val siteUrl: String? = null,
    val inn: String? = null,
    val lastMessagePreview: String? = null,
    val lastMessageKind: String? = null,
    val lastMessageAt: String? = null,
    val unreadCount: Int = 0
)
