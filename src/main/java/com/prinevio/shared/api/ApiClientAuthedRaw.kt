package com.prinevio.shared.api

import io.ktor.client.request.HttpRequestBuilder

/** Default request block for raw authed calls; adds nothing to the request. */
internal val ApiClientAuthedRaw: HttpRequestBuilder.() -> Unit = {}
