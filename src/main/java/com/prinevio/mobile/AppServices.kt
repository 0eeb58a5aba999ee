package com.prinevio.mobile

import com.prinevio.shared.api.ApiClient

/**
 * Лёгкий service-locator для KMP-приложения: один ApiClient на весь процесс,
 * живёт сколько живёт процесс.
 */
object AppServices {
    /**
     * Only the value present at the first read of api is used; later changes are ignored.
     */
    var baseUrl: String = "https://api.app.example"

    /**
     * The client is built once, on first access, from whatever baseUrl holds at that moment.
     */
    val api: ApiClient by lazy { ApiClient(baseUrl) }
}
