/*
 * Serializable login body in which identifier and email default to null while password is
 * required.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val identifier: String? = null,
    val email: String? = null,
    val password: String
)
