package com.prinevio.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class ApiClient(
    private val baseUrl: String,
    val http: HttpClient,
) {

    /** POST /api/v1/orders/{id}/stage → returns the updated order detail. */
    suspend fun updateOrderStage(id: String, req: UpdateOrderStageRequest): OrderDetailDto {
        val path = "/api/v1/orders/$id/stage"
        // Captured before sending so the refresh check gets the token this request actually
        // carried, not whatever the session holds later.
        val usedToken = session.accessToken
        var response: HttpResponse = http.request {
            method = HttpMethod.Post
            url(baseUrl + path)
            contentType(ContentType.Application.Json)
            setBody(req)
            if (usedToken != null) header(HttpHeaders.Authorization, "Bearer $usedToken")
        }
        // A 401 gets one refresh-and-retry with the current token.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(usedToken)) {
            response = http.request {
                method = HttpMethod.Post
                url(baseUrl + path)
                contentType(ContentType.Application.Json)
                setBody(req)
                // Read again so the retry carries the token the refresh left in the session.
                val accessToken = session.accessToken
                if (accessToken != null) header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }
        // A second 401 from the retry is not retried again; it throws here.
        if (!response.status.isSuccess()) {
            // An unreadable error body becomes null, giving code "error" and no message.
            val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
            throw ApiException(response.status.value, err?.error ?: "error", err?.message)
        }
        return response.body<OrderDetailDto>()
    }

    companion object
}
