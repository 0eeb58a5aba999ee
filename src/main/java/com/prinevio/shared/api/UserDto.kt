/*
 * Holds a user's identity, role and contact fields as a serializable data class.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding; a missing clientType, for example, becomes
 * PRIVATE.
 */
@Serializable
data class UserDto(
    val id: String,
    val email: String,
    val login: String = "",
    val displayName: String,
    val role: String,
    val phone: String? = null,
    val clientType: String = "PRIVATE",
    val companyName: String? = null,
    val siteUrl: String? = null,
    val inn: String? = null,
)
