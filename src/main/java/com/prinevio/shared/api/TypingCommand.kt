/*
 * Serializable typing-state command for one dialogId, with type defaulting to typing.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class TypingCommand(
    val type: String = "typing",
    val dialogId: String,
    val active: Boolean,
)
