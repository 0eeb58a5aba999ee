package com.prinevio.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess

data class MessagePage(val items: List<MessageDto>, val hasMore: Boolean, val nextCursor: String? = null)

/**
 * chat API over this connected server, with automatic access-token refresh: any call that comes
 * back 401 refreshes the token once and retries.
 */
class ApiClient(
    private val baseUrl: String, // this server URL
    val http: HttpClient,
) {
    companion object

    suspend fun messagesPage(
        dialogId: String,
        limit: Int,
        before: String? = null,
    ): MessagePage {
        // A null `before` adds nothing, so limit 50 gives "...messages?limit=50".
        val path =
            "/api/v1/chat/dialogs/$dialogId/messages?limit=$limit" +
                (before?.let { "&before=$it" } ?: "")
        val token = session.accessToken
        var resp: HttpResponse =
            HttpStatement(
                HttpRequestBuilder().apply {
                    method = HttpMethod.Get
                    url(baseUrl + path)
                    // With no session token, the request is sent without an Authorization header.
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                },
                http,
            ).execute()
        // on 401 refresh the access token once and retry with the new one
        if (resp.status == HttpStatusCode.Unauthorized && refreshIfNeeded(token)) {
            resp =
                HttpStatement(
                    HttpRequestBuilder().apply {
                        method = HttpMethod.Get
                        url(baseUrl + path)
                        // Read the token again instead of reusing `token`, so the retry carries
                        // whatever the refresh stored.
                        val fresh = session.accessToken
                        if (fresh != null) header(HttpHeaders.Authorization, "Bearer $fresh")
                    },
                    http,
                ).execute()
        }
        // The reply status is not checked here, so a failure after the retry still goes to body
        // decoding.
        val body = resp.body<MessagesResponse>()
        return MessagePage(
            body.items,
            resp.headers["X-Has-More"]?.toBoolean() ?: false,
            resp.headers["X-Next-Cursor"],
        )
    }
    suspend fun messages(
        dialogId: String,
        limit: Int = 50,
    ): List<MessageDto> = messagesPage(dialogId, limit).items // read API returns an object, not a bare array

    /**
     * This declares ApiException for callers outside Kotlin.
     */
    @Throws(ApiException::class)
    suspend fun searchMessages(
        dialogId: String,
        query: String,
        limit: Int = 50,
    ): List<MessageDto> {
        // Search text is percent-encoded, so "a&b" becomes "a%26b" and cannot split the query
        // string.
        val encoded = query.encodeURLParameter()
        val path = "/api/v1/chat/dialogs/$dialogId/messages/search?q=$encoded&limit=$limit"
        val token = session.accessToken
        var resp: HttpResponse =
            HttpStatement(
                HttpRequestBuilder().apply {
                    method = HttpMethod.Get
                    url(baseUrl + path)
                    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
                },
                http,
            ).execute()
        // on 401 refresh the access token once and retry with the new one
        if (resp.status == HttpStatusCode.Unauthorized && refreshIfNeeded(token)) {
            resp =
                HttpStatement(
                    HttpRequestBuilder().apply {
                        method = HttpMethod.Get
                        url(baseUrl + path)
                        val fresh = session.accessToken
                        if (fresh != null) header(HttpHeaders.Authorization, "Bearer $fresh")
                    },
                    http,
                ).execute()
        }
        if (!resp.status.isSuccess()) {
            // an unreadable error body still yields an ApiException with the status code
            val err = runCatching { resp.body<ErrorResponse>() }.getOrNull()
            // With no readable body, the code is "error" and the message is null.
            throw ApiException(resp.status.value, err?.error ?: "error", err?.message)
        }
        return resp.body<MessagesResponse>().items
    }
}
