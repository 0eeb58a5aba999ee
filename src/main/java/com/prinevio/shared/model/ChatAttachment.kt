/*
 * Serializable attachment with a required MessageKind; url, storageKey, mimeType and durationMs
 * fall back to null when absent from input.
 */
package com.prinevio.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatAttachment(
    val kind: MessageKind,
    val url: String? = null,
    val storageKey: String? = null,
    val mimeType: String? = null,
    val durationMs: Long? = null,
)
