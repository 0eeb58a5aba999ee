/*
 * Serializable set of the four kinds a ChatMessage can declare.
 */
package com.prinevio.shared.model

import kotlinx.serialization.Serializable

@Serializable
enum class MessageKind { TEXT, IMAGE, VOICE, DOCUMENT }
