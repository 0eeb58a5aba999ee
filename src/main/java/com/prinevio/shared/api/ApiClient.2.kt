package com.prinevio.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.util.date.getTimeMillis
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ApiClient(
    private val session: ApiSession,
    private val http: HttpClient
) {

    companion object

    // Invoked after new tokens from login/register have been applied to the session.
    private var onTokensChanged: (() -> Unit)? = null

    // Serializes token refresh. When several requests find the same stale token at once,
    // only the first performs the refresh request; the others see the updated access token
    // in refreshIfNeeded and skip their own refresh.
    private val refreshMutex = Mutex()

    // Refreshes the session unless another caller already replaced staleToken.
    // Returns true when a usable access token is available afterwards.
    // Without a refresh token, or when the refresh is rejected with 401, the session is expired.
    private suspend fun refreshIfNeeded(staleToken: String): Boolean = refreshMutex.withLock {
        val current = session.accessToken
        if (current != null && current != staleToken) return@withLock true
        if (session.refreshToken == null) {
            // expireSession runs only while an access token is still present.
            if (current != null) expireSession()
            return@withLock false
        }
        val result = runCatching { refresh() }
        if (result.isSuccess) return@withLock true
        val e = result.exceptionOrNull()
        // Any other failure, such as a network error, returns false without expiring the session,
        // so a later request can try the refresh again.
        if (e is ApiException && e.code == 401) expireSession()
        false
    }

    suspend fun register(req: RegisterRequest): AuthResponse {
        val resp = http.post("/api/v1/auth/register") {
            contentType(ContentType.Application.Json)
            setBody(req)
        }
        if (!resp.status.isSuccess()) {
            // Parsing the error body is best effort: an empty or non-JSON body still throws, with
            // error "error" and a null message.
            val err = runCatching { resp.body<ErrorResponse>() }.getOrNull()
            throw ApiException(resp.status.value, err?.error ?: "error", err?.message)
        }
        val auth = resp.body<AuthResponse>()
        // The session is updated before onTokensChanged runs, so the callback reads the new
        // tokens.
        session.apply(auth)
        onTokensChanged?.invoke()
        return auth
    }

    suspend fun login(identifier: String, password: String): AuthResponse {
        val resp = http.post("/api/v1/auth/login") {
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(identifier = identifier, password = password))
        }
        if (!resp.status.isSuccess()) {
            val err = runCatching { resp.body<ErrorResponse>() }.getOrNull()
            throw ApiException(resp.status.value, err?.error ?: "error", err?.message)
        }
        val auth = resp.body<AuthResponse>()
        session.apply(auth)
        onTokensChanged?.invoke()
        return auth
    }

    suspend fun loginByEmail(email: String, password: String): AuthResponse = login(email, password)

    // Pre-check before a session-protected request.
    // - no access token → false.
    // - no refresh token, or expiresAt=0 → use the current token as is, no pre-refresh.
    // - access token valid for more than 60 s → skip (do not waste a refresh call).
    // - otherwise → refreshIfNeeded with the current token as the stale one.
    private suspend fun ensureAccessToken(): Boolean {
        val token = session.accessToken ?: return false
        if (session.refreshToken == null) return true
        val exp = session.accessExpiresAtMillis
        if (exp == 0L) return true
        // For example, a token expiring 90 s from now is used as is, while one expiring in 30 s is
        // refreshed first.
        if (exp - getTimeMillis() > 60_000L) return true
        return refreshIfNeeded(staleToken = token)
    }
}
