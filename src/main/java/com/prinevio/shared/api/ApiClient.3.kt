package com.prinevio.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Calls the auth endpoints and keeps the given session in step with the tokens and user the server
 * returns.
 */
class ApiClient(
    private val baseUrl: String,
    val session: ApiSession,
    val http: HttpClient,
) {
    companion object

    var onTokensChanged: (() -> Unit)? = null

    /**
     * Refresh the access token using the stored refresh token.
     * The refresh token is sent in the JSON body.
     */
    suspend fun refresh(): AuthResponse {
        // Without a refresh token this fails as a 401 before any request is made.
        val refreshToken = session.refreshToken
            ?: throw ApiException(401, "no_refresh_token", "Session expired")

        val r = http.post("/api/v1/auth/refresh") {
            contentType(ContentType.Application.Json)
            setBody(RefreshRequest(refreshToken))
        }

        if (!r.status.isSuccess()) {
            // If the error body can't be parsed, the code falls back to "error" with no message,
            // keeping the real status.
            val errorBody = runCatching { r.body<ErrorResponse>() }.getOrNull()
            throw ApiException(r.status.value, errorBody?.error ?: "error", errorBody?.message)
        }

        val tokens = r.body<AuthResponse>()
        session.apply(tokens)
        // Fires only after the session holds the new tokens, so listeners read current values.
        onTokensChanged?.invoke()
        return tokens
    }

    /** GET /api/v1/auth/me */
    suspend fun me(): UserDto {
        val url = "$baseUrl/api/v1/auth/me"
        val method = HttpMethod.Get

        // Capture the token before the first call so refreshIfNeeded can tell
        // whether it is still the stale one.
        val tokenBeforeCall = session.accessToken

        val r = http.request(url) {
            this.method = method
            tokenBeforeCall?.let { bearerAuth(it) }
        }

        // Only a 401 leads to a refresh, and at most one retry; a second 401 is thrown.
        val finalResponse = if (r.status == HttpStatusCode.Unauthorized) {
            if (refreshIfNeeded(tokenBeforeCall)) {
                // Re-issue the request with the fresh token.
                http.request(url) {
                    this.method = method
                    // Reads the session again rather than reusing the stale captured token.
                    session.accessToken?.let { bearerAuth(it) }
                }
            } else r
        } else r

        if (!finalResponse.status.isSuccess()) {
            val errorBody = runCatching { finalResponse.body<ErrorResponse>() }.getOrNull()
            throw ApiException(finalResponse.status.value, errorBody?.error ?: "error", errorBody?.message)
        }

        val user = finalResponse.body<UserDto>()
        // The cached user changes only on a successful response.
        session.user = user
        return user
    }

    /** GET /api/v1/app/update — public, no auth */
    suspend fun appUpdate(): AppUpdateInfo {
        // No bearer token is attached.
        val r = http.get("/api/v1/app/update")
        if (!r.status.isSuccess()) {
            val errorBody = runCatching { r.body<ErrorResponse>() }.getOrNull()
            throw ApiException(r.status.value, errorBody?.error ?: "error", errorBody?.message)
        }
        return r.body<AppUpdateInfo>()
    }
}
