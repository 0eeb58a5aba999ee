/*
 * Request body for creating an order, carrying client, service, company, consent and attachment
 * details; every field except clientId has a default.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills any missing field from its default, so a payload with
 * only clientId yields a REMOVAL order for a PRIVATE client with no links or documents.
 */
@Serializable
data class CreateOrderRequest(
    val clientId: String,
    val title: String? = null,
    val description: String? = null,
    val serviceType: String = "REMOVAL",
    val links: List<String> = emptyList(),
    val sourceType: String? = null,
    val urgency: String? = null,
    val contactPreference: String? = null,
    val clientType: String = "PRIVATE",
    val companyName: String? = null,
    val siteUrl: String? = null,
    val inn: String? = null,
    val confidentialityRequired: Boolean = false,
    val consentAccepted: Boolean = false,
    val consentVersion: String? = null,
    val documents: List<AttachmentDto> = emptyList()
)
