package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/** Тело запроса регистрации. */
@Serializable
data class RegisterRequest(
    val email: String,
    val login: String,
    val password: String,
    val displayName: String,
    val phone: String? = null,
    val clientType: String = "PRIVATE",
    val companyName: String? = null,
    val siteUrl: String? = null,
    val inn: String? = null,
)
