/*
 * Bundles a dialog id, user id, sender role and active flag into one kotlinx-serializable typing
 * event.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class TypingEventDto(
    val dialogId: String,
    val userId: String,
    val senderRole: String,
    val active: Boolean
)
