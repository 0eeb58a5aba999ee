package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/** Тело POST /api/v1/push/token. */
@Serializable
data class RegisterDeviceTokenRequest(
    val token: String,
    val platform: String,
)
