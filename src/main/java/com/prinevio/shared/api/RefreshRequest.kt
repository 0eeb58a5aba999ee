package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/** Тело POST /api/v1/auth/refresh. */
@Serializable
data class RefreshRequest(val refreshToken: String)
