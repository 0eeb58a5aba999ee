package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/** Client summary used in order detail view. */
@Serializable
data class OrderClientDto(
    val id: String,
    val displayName: String,
    val phone: String? = null,
    val email: String,
)
