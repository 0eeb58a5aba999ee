package com.prinevio.shared.api

import kotlinx.serialization.Serializable

/** Ответ register / login / refresh: пара токенов и пользователь. */
@Serializable
data class AuthResponse(
    val accessToken: String,
    val refreshToken: String,
    val user: UserDto,
)
