package com.prinevio.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// The notification settings calls of ApiClient.
// Each call sends a request, retries once after a token refresh when the server
// answers unauthorized, and turns a failed response into an ApiException.
// Members used here and declared elsewhere in the class:
//   val session: ApiSession
//   private suspend fun refreshIfNeeded(staleToken: String?): Boolean
class ApiClient(
    private val baseUrl: String,
    val http: HttpClient,
) {

    // --- Routes ---------------------------------------------------------

    suspend fun notificationSettings(): NotificationSettingsDto {
        val path = "/api/v1/settings/notifications"
        val method = HttpMethod.Get
        // Read once so that the token sent and the token passed to refreshIfNeeded are the same
        // value, even if the session changes while the request is in flight.
        val firstToken = session.accessToken
        var resp = http.prepareRequest {
            this.method = method
            url(baseUrl + path)
            // With no token, the request goes out without an Authorization header.
            firstToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }.execute()
        // Only one retry is made: a second unauthorized answer, or a refresh that returns false,
        // falls through to the error branch below.
        if (resp.status == HttpStatusCode.Unauthorized && refreshIfNeeded(firstToken)) {
            // Read again, since the refresh may have replaced the token.
            val retryToken = session.accessToken
            resp = http.prepareRequest {
                this.method = method
                url(baseUrl + path)
                retryToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }.execute()
        }
        if (!resp.status.isSuccess()) {
            // An unreadable error body is ignored, so the exception then carries code "error" and
            // a null message.
            val err = runCatching { resp.body<ErrorResponse>() }.getOrNull()
            throw ApiException(resp.status.value, err?.error ?: "error", err?.message)
        }
        return resp.body()
    }

    suspend fun updateNotificationSettings(enabled: Boolean, detailed: Boolean): NotificationSettingsDto {
        val path = "/api/v1/settings/notifications"
        val method = HttpMethod.Put
        val firstToken = session.accessToken
        // Built once so the retry sends exactly the same body as the first attempt.
        val payload = UpdateNotificationSettingsRequest(enabled, detailed)
        var resp = http.prepareRequest {
            this.method = method
            url(baseUrl + path)
            contentType(ContentType.Application.Json)
            setBody(payload)
            firstToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }.execute()
        if (resp.status == HttpStatusCode.Unauthorized && refreshIfNeeded(firstToken)) {
            val retryToken = session.accessToken
            resp = http.prepareRequest {
                this.method = method
                url(baseUrl + path)
                contentType(ContentType.Application.Json)
                setBody(payload)
                retryToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }.execute()
        }
        if (!resp.status.isSuccess()) {
            val err = runCatching { resp.body<ErrorResponse>() }.getOrNull()
            throw ApiException(resp.status.value, err?.error ?: "error", err?.message)
        }
        return resp.body()
    }

}
