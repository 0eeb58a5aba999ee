/*
 * Serializable order record holding its title, status and last update time in epoch milliseconds.
 */
package com.prinevio.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ServiceOrder(
    val id: String,
    val title: String,
    val status: ServiceStatus,
    val updatedAtEpochMs: Long
)
