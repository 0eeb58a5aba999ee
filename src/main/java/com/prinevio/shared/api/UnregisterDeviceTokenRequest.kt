/*
 * Wraps a single device token string in a kotlinx-serializable request body.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class UnregisterDeviceTokenRequest(val token: String)
