/*
 * Holds a removal draft's form values as one immutable value that kotlinx.serialization can encode
 * and decode.
 */
package com.prinevio.mobile.ui

import com.prinevio.shared.api.AttachmentDto
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding fills in any missing keys.
 */
@Serializable
internal data class RemovalDraft(
    val links: String = "",
    val sourceType: String? = null,
    val description: String = "",
    val urgency: String = "WEEK",
    val contactPreference: String = "CHAT",
    val clientType: String = "PRIVATE",
    val companyName: String = "",
    val siteUrl: String = "",
    val inn: String = "",
    val confidentiality: Boolean = false,
    val documents: List<AttachmentDto> = emptyList(),
)
