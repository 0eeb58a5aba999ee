package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/** Кто и когда прочитал диалог. */
@Serializable
data class DialogReadEvent(
    val readerId: String,
    val readAt: String,
)
