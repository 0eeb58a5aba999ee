/*
 * Serializable notification flags; a field missing from the input decodes to its default, so
 * enabled is true and detailed is false.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class NotificationSettingsDto(
    val enabled: Boolean = true,
    val detailed: Boolean = false
)
