/*
 * Holds one order's fields as a kotlinx.serialization data class, including its stage progress,
 * client action flags and a nested list of AttachmentDto documents.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/**
 * Only id, clientId, title, status, createdAt and updatedAt lack defaults, so they must be present
 * when decoding; every other field falls back to its default, such as serviceType "REMOVAL",
 * clientType "PRIVATE", zero stage counters, false flags, null text and empty lists.
 */
@Serializable
data class OrderDto(
    val id: String,
    val clientId: String,
    val title: String,
    val description: String? = null,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
    val serviceType: String = "REMOVAL",
    val stageCode: String? = null,
    val stageIndex: Int = 0,
    val stageTitle: String? = null,
    val stagesTotal: Int = 0,
    val requiresClientAction: Boolean = false,
    val clientActionText: String? = null,
    val whatNext: String? = null,
    val canCancel: Boolean = false,
    val canEditDetails: Boolean = false,
    val links: List<String> = emptyList(),
    val sourceType: String? = null,
    val urgency: String? = null,
    val contactPreference: String? = null,
    val clientType: String = "PRIVATE",
    val companyName: String? = null,
    val siteUrl: String? = null,
    val inn: String? = null,
    val confidentialityRequired: Boolean = false,
    val cancelReason: String? = null,
    val documents: List<AttachmentDto> = emptyList(),
    val clientName: String? = null,
    val clientPhone: String? = null,
)
