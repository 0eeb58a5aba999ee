/*
 * Holds an order-details update as a kotlinx-serializable payload; only expectedUpdatedAt and
 * title are required.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/**
 * Omitted fields take their defaults on decoding, so clientType becomes PRIVATE and links an empty
 * list.
 */
@Serializable
data class UpdateOrderDetailsRequest(
    val expectedUpdatedAt: String,
    val title: String,
    val description: String? = null,
    val links: List<String> = emptyList(),
    val urgency: String? = null,
    val contactPreference: String? = null,
    val clientType: String = "PRIVATE",
    val companyName: String? = null,
    val siteUrl: String? = null,
    val inn: String? = null,
    val confidentialityRequired: Boolean = false
)
