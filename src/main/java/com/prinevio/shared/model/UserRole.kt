/*
 * Serializable set of three user roles: client, manager and admin.
 */
package com.prinevio.shared.model

import kotlinx.serialization.Serializable

@Serializable
enum class UserRole { CLIENT, MANAGER, ADMIN }
