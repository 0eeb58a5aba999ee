package com.prinevio.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class ApiClient(
    private val baseUrl: String,
    val http: HttpClient,
    val session: ApiSession,
) {
    /**
     * Issues an authenticated request. On a 401 it refreshes the token once and retries
     * (the body is rebuilt by [build] so it can be sent again). Throws [ApiException]
     * on a non-2xx status.
     */
    private suspend inline fun <reified T> authed(
        path: String,
        method: HttpMethod,
        crossinline build: HttpRequestBuilder.() -> Unit,
    ): T {
        // The token is read once so the 401 check hands refreshIfNeeded the same token this
        // request sent.
        val token = session.accessToken
        var response = http.request {
            this.method = method
            url(baseUrl + path)
            build()
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        // Only one retry: a second 401 falls through to the exception below.
        if (response.status == HttpStatusCode.Unauthorized && refreshIfNeeded(token)) {
            response = http.request {
                this.method = method
                url(baseUrl + path)
                build()
                // Reads the session again so the retry carries the refreshed token, not the
                // rejected one.
                session.accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        // A body that is not an ErrorResponse yields null, so the code becomes "error".
        val err = runCatching { response.body<ErrorResponse>() }.getOrNull()
        throw ApiException(
            response.status.value,
            err?.error ?: "error",
            err?.message,
        )
    }

    companion object
}
