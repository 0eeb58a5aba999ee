/*
 * Wraps a list of dialogs as one serializable response object.
 */
package com.prinevio.shared.api

import kotlinx.serialization.Serializable

@Serializable
data class DialogsResponse(
    val items: List<DialogDto>,
)
