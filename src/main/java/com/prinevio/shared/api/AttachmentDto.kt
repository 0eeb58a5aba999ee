package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/**
 * Uploaded file as the server returns it (POST /api/v1/media); only kind is required.
 */
@Serializable
data class AttachmentDto(
    val kind: String,
    val url: String? = null,
    val storageKey: String? = null,
    val mimeType: String? = null,
    val sizeBytes: Long? = null,
    val durationMs: Long? = null,
)
