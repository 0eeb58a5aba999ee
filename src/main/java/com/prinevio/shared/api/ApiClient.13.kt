package com.prinevio.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Each call retries at most once after a 401, and any final non-2xx status becomes an
 * ApiException.
 */
class ApiClient(private val baseUrl: String, val http: HttpClient) {

    companion object

    @Throws(ApiException::class)
    suspend fun sendMessage(dialogId: String, req: SendMessageRequest): MessageDto {
        val path = "/api/v1/chat/dialogs/$dialogId/messages"
        // Read once so the refresh check compares against the token that was actually sent.
        val token = session.accessToken
        val s1 = http.post("$baseUrl$path") {
            contentType(ContentType.Application.Json)
            setBody(req)
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
        }
        // On 401 the request is repeated once with the refreshed token.
        val response = if (s1.status == HttpStatusCode.Unauthorized && refreshIfNeeded(token)) {
            http.post("$baseUrl$path") {
                contentType(ContentType.Application.Json)
                setBody(req)
                // Re-read here so the retry carries the token stored by the refresh, not the
                // rejected one.
                val accessToken = session.accessToken
                if (accessToken != null) header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        } else s1
        if (!response.status.isSuccess()) {
            // An unparsable error body is ignored, so the exception carries code "error" and a
            // null message.
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        return response.body()
    }

    @Throws(ApiException::class)
    suspend fun attachments(dialogId: String, kind: String? = null): List<DialogAttachment> {
        // With a null kind no query string is added.
        val s1 = "/api/v1/chat/dialogs/$dialogId/attachments" + (kind?.let { "?kind=$it" } ?: "")
        val token = session.accessToken
        var response = http.get("$baseUrl$s1") {
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
        }
        // On 401 the request is repeated once with the refreshed token.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(token)) {
            response = http.get("$baseUrl$s1") {
                val accessToken = session.accessToken
                if (accessToken != null) header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }
        if (!response.status.isSuccess()) {
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        return response.body<AttachmentsResponse>().items
    }
}
