package com.prinevio.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

// Push token requests retry once with the refreshed access token after a 401.
class ApiClient(
    private val baseUrl: String,
    val http: HttpClient,
) {

    companion object

    /**
     * Registers the given device token and platform for push notifications.
     */
    suspend fun registerDeviceToken(token: String, platform: String = "ANDROID") {
        val method = HttpMethod.Post
        val path = "/api/v1/push/token"
        // Captured before the request so the retry check receives the exact token the first
        // attempt sent, even if the session changes meanwhile.
        val staleToken = session.accessToken
        var res = http.request {
            this.method = method
            url(baseUrl + path)
            contentType(ContentType.Application.Json)
            setBody(RegisterDeviceTokenRequest(token = token, platform = platform))
            // With no access token the request goes out without an Authorization header.
            if (staleToken != null) {
                header(HttpHeaders.Authorization, "Bearer $staleToken")
            }
        }
        // Only a 401 triggers the retry, and only when refreshIfNeeded returns true; the second
        // response is never retried.
        if (res.status == HttpStatusCode.Unauthorized && refreshIfNeeded(staleToken)) {
            res = http.request {
                this.method = method
                url(baseUrl + path)
                contentType(ContentType.Application.Json)
                setBody(RegisterDeviceTokenRequest(token = token, platform = platform))
                // Read again here so the retry carries whatever token the session holds after the
                // refresh.
                val accessToken = session.accessToken
                if (accessToken != null) {
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                }
            }
        }
        // Checks only the last response, so a second 401 surfaces here.
        res.throwIfError()
    }

    /**
     * Removes the given device token registration.
     */
    suspend fun unregisterDeviceToken(token: String) {
        val method = HttpMethod.Delete
        val path = "/api/v1/push/token"
        val staleToken = session.accessToken
        var res = http.request {
            this.method = method
            url(baseUrl + path)
            contentType(ContentType.Application.Json)
            setBody(UnregisterDeviceTokenRequest(token = token))
            if (staleToken != null) {
                header(HttpHeaders.Authorization, "Bearer $staleToken")
            }
        }
        // Same single retry rule as registration.
        if (res.status == HttpStatusCode.Unauthorized && refreshIfNeeded(staleToken)) {
            res = http.request {
                this.method = method
                url(baseUrl + path)
                contentType(ContentType.Application.Json)
                setBody(UnregisterDeviceTokenRequest(token = token))
                val accessToken = session.accessToken
                if (accessToken != null) {
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                }
            }
        }
        res.throwIfError()
    }

}
