package com.prinevio.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

/**
 * Тонкий клиент над backend'ом. HttpClient передаётся снаружи.
 */
class ApiClient(
    private val baseUrl: String,
    val http: HttpClient,
) {

    companion object

    /** Диалог по его id. */
    suspend fun dialog(dialogId: String): DialogDto {
        val url = "/api/v1/chat/dialogs/$dialogId"
        val method = HttpMethod.Get
        // The token is read once and passed to refreshIfNeeded, so the refresh decision is tied to
        // the token that actually received the 401.
        val reqToken = session.getAccessToken()
        var response = http.request {
            this.method = method
            url("$baseUrl$url")
            // With no token, the request goes out without an Authorization header and may come
            // back as 401.
            if (reqToken != null) header(HttpHeaders.Authorization, "Bearer $reqToken")
        }
        // При 401 обновляем токен и повторяем запрос один раз.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(reqToken)) {
            // Only one retry: if this request also returns 401, it falls through to the error
            // branch below.
            response = http.request {
                this.method = method
                url("$baseUrl$url")
                // The token is re-read here rather than reusing reqToken, so the retry carries the
                // token set by the refresh.
                val fresh = session.getAccessToken()
                if (fresh != null) header(HttpHeaders.Authorization, "Bearer $fresh")
            }
        }
        if (!response.status.isSuccess()) {
            // The error body may be missing or not parse as ErrorResponse; then the code falls
            // back to "error" and the message is null.
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        return response.body<DialogDto>()
    }

    /** Чат с этим клиентом. */
    suspend fun dialogByClient(clientId: String): DialogDto {
        val url = "/api/v1/chat/dialogs/by-client/$clientId"
        val method = HttpMethod.Get
        val reqToken = session.getAccessToken()
        var response = http.request {
            this.method = method
            url("$baseUrl$url")
            if (reqToken != null) header(HttpHeaders.Authorization, "Bearer $reqToken")
        }
        // При 401 обновляем токен и повторяем запрос один раз.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(reqToken)) {
            response = http.request {
                this.method = method
                url("$baseUrl$url")
                val fresh = session.getAccessToken()
                if (fresh != null) header(HttpHeaders.Authorization, "Bearer $fresh")
            }
        }
        if (!response.status.isSuccess()) {
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        return response.body<DialogDto>()
    }

    /** Отметить диалог как прочитанный. */
    suspend fun markDialogRead(dialogId: String) {
        val url = "/api/v1/chat/dialogs/$dialogId/read"
        val method = HttpMethod.Post
        val reqToken = session.getAccessToken()
        var response = http.request {
            this.method = method
            url("$baseUrl$url")
            if (reqToken != null) header(HttpHeaders.Authorization, "Bearer $reqToken")
        }
        // При 401 обновляем токен и повторяем запрос один раз.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(reqToken)) {
            response = http.request {
                this.method = method
                url("$baseUrl$url")
                val fresh = session.getAccessToken()
                if (fresh != null) header(HttpHeaders.Authorization, "Bearer $fresh")
            }
        }
        throwIfError(response)
    }
}
