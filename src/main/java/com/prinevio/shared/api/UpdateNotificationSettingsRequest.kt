/*
 * Carries two notification flags, enabled and detailed, in one kotlinx-serializable request body.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateNotificationSettingsRequest(
    val enabled: Boolean,
    val detailed: Boolean
)
