package com.prinevio.mobile

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.RegisterRequest
import com.prinevio.stubs.server.StubOptions
import com.prinevio.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import java.util.UUID

/**
 * One stand-in backend per test JVM (and Robolectric sandbox), on a free port of 127.0.0.1.
 * AppServices.baseUrl is pointed at it before the app builds its one ApiClient.
 */
object TestBackend {
    val server: StubServer by lazy { StubServer(StubOptions(port = 0)) }
    val baseUrl: String by lazy { "http://127.0.0.1:${server.start()}" }

    fun start(): String = baseUrl.also { AppServices.baseUrl = it }

    /** A client of its own, as another device or user would have. */
    fun client(): ApiClient = ApiClient(start())

    /** Registers a new client account on its own ApiClient, which stays signed in. */
    fun newClient(name: String = "Клиент Тестов", clientType: String = "PRIVATE"): ApiClient = client().also { api ->
        val id = UUID.randomUUID().toString().take(8)
        runBlocking { api.register(RegisterRequest("u$id@example.test", "user$id", "secret-$id", name, clientType = clientType)) }
    }

    fun manager(): ApiClient = client().also { api ->
        runBlocking { api.login(server.options.managerLogin, server.options.managerPassword) }
    }

    /** Stores that account's session where the app restores it from, as after an earlier launch. */
    fun signInApp(api: ApiClient) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        runBlocking {
            SessionStore(context).save(api.session)
            PrefsStore(context).setWelcomeSeen()
        }
    }
}
