/*
 * Serializable logout body whose refresh token may be left out and then defaults to null.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class LogoutRequest(val refreshToken: String? = null)
