/*
 * Runs each public ApiClient call against a StubServer that is started once per class on a port
 * the OS picks. Each test creates its own clients and accounts with random identities, so the
 * tests share one server without clashing. test wraps runBlocking and cancels leftover child
 * coroutines, which are the event collectors that events launches; next pulls from such a channel
 * until a matching event arrives. Failures are checked with expectError, which compares the HTTP
 * status and the error code carried by ApiException.
 */
package com.prinevio.shared.api

import com.prinevio.stubs.server.StubOptions
import com.prinevio.stubs.server.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI
import java.util.UUID

/**
 * Every public call of the real ApiClient against the stand-in backend. ApiClient is plain Kotlin, but
 * with android-all on the test classpath Ktor's logger touches android.os.Build, so Robolectric hosts it.
 */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    companion object {
        /**
         * Port 0 lets the OS choose a free port; start() returns the port actually bound.
         */
        private val server = StubServer(StubOptions(port = 0))
        private lateinit var baseUrl: String
        /**
         * The tests treat this access token as one the server refuses, which forces a 401.
         */
        private const val FORGED = "forged.access.token"
        /**
         * Event type for connection state changes, with payload "ONLINE" or "OFFLINE".
         */
        private const val STATE = "connection.state"

        /**
         * baseUrl is built once from the bound port, before any test creates a client.
         */
        @BeforeClass @JvmStatic fun startServer() { baseUrl = "http://127.0.0.1:${server.start()}" }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    /**
     * cancelChildren stops the collectors launched by events; without it, runBlocking would keep
     * waiting on them after the test body ends.
     */
    private fun test(block: suspend CoroutineScope.() -> Unit) = runBlocking {
        try { block() } finally { coroutineContext.cancelChildren() }
    }

    /**
     * Each call gives a client with its own empty session.
     */
    private fun client() = ApiClient(baseUrl)

    /**
     * Eight UUID characters make the email, login, password and name unique to each call, for
     * example login "user1a2b3c4d".
     */
    private fun account(): RegisterRequest = UUID.randomUUID().toString().take(8).let {
        RegisterRequest("u$it@example.test", "user$it", "secret-$it", "Клиент $it")
    }

    /**
     * Registering also signs the new client in, so it can make calls straight away.
     */
    private suspend fun newClient() = client().also { it.register(account()) }

    /**
     * Uses the manager credentials that the server's options hold.
     */
    private suspend fun manager() = client().also { it.login(server.options.managerLogin, server.options.managerPassword) }

    /**
     * fail throws AssertionError, which the catch below does not handle, so a call that raises no
     * error fails the test.
     */
    private suspend fun expectError(code: Int, error: String, call: suspend () -> Unit) {
        try {
            call(); fail("expected ApiException $code $error")
        } catch (e: ApiException) {
            assertEquals(code, e.code); assertEquals(error, e.error)
        }
    }

    /** Collects a client's events in the background. */
    private fun CoroutineScope.events(api: ApiClient, dialogId: String? = null) = Channel<WsEventDto>(Channel.UNLIMITED).also { ch ->
        launch(Dispatchers.IO) { api.eventsFlow(dialogId).collect { ch.send(it) } }
    }

    /**
     * Consumes and drops events until one matches the type and, when given, the payload (&& binds
     * tighter than ||); after 10 s it throws TimeoutCancellationException.
     */
    private suspend fun Channel<WsEventDto>.next(type: String, payload: String? = null): WsEventDto = withTimeout(10_000) {
        var e = receive()
        while (e.type != type || payload != null && e.payload != payload) e = receive()
        e
    }

    @Test fun registersLogsInAndReadsMe() = test {
        val req = account()
        val api = client()
        var changed = 0
        // Counts how often the token callback fires.
        api.onTokensChanged = { changed++ }
        val auth = api.register(req)
        assertEquals(req.login, auth.user.login)
        assertEquals(auth.accessToken, api.session.accessToken)
        assertEquals(auth.refreshToken, api.session.refreshToken)
        // Registering stores the tokens and fires the callback exactly once.
        assertEquals(1, changed)
        assertEquals(auth.user.id, api.me().id)

        val byLogin = client().also { it.login(req.login, req.password) }
        assertEquals(auth.user.id, byLogin.me().id)
        val byEmail = client().also { it.loginByEmail(req.email, req.password) }
        // Login fills session.user from its response, without a me() call.
        assertEquals(auth.user.id, byEmail.session.user?.id)
        assertEquals("CLIENT", byEmail.me().role)
    }

    @Test fun refreshRotatesTokensAndLogoutRevokesThem() = test {
        val api = newClient()
        val oldRefresh = api.session.refreshToken!!
        var changed = 0
        api.onTokensChanged = { changed++ }
        val auth = api.refresh()
        assertEquals(1, changed)
        assertEquals(auth.refreshToken, api.session.refreshToken)
        assertNotEquals(oldRefresh, auth.refreshToken)
        // The new access expiry lies in the future.
        assertTrue(api.session.accessExpiresAtMillis > System.currentTimeMillis())
        // The spent refresh token is refused.
        val other = client().also { it.session.refreshToken = oldRefresh }
        // The server accepts a refresh token only once.
        expectError(401, "invalid_refresh_token") { other.refresh() }

        val current = api.session.refreshToken
        // Logout clears both tokens locally and, as the next check shows, revokes the refresh
        // token on the server.
        api.logout()
        assertNull(api.session.accessToken)
        assertNull(api.session.refreshToken)
        val again = client().also { it.session.refreshToken = current }
        expectError(401, "invalid_refresh_token") { again.refresh() }
    }

    @Test fun refusedRefreshExpiresTheSession() = test {
        val api = newClient()
        var expired = false
        api.onSessionExpired = { expired = true }
        // With a refused access token and a refresh token the server rejects, the first 401 leads
        // to a failed refresh.
        api.session.accessToken = FORGED
        api.session.refreshToken = "spent"
        // The caller receives the original 401, while onSessionExpired fires and the session is
        // cleared.
        expectError(401, "unauthorized") { api.orders(null) }
        assertTrue(expired)
        assertFalse(api.session.isLoggedIn)
        assertNull(api.session.user)
    }

    /** Each call carries its own 401 -> refresh -> retry: all of them are driven through it once. */
    @Test fun retriesOnceWithARefreshedTokenAfter401() = test {
        val api = newClient()
        val mgr = manager()
        val me = api.session.user!!
        val order = api.createOrder(CreateOrderRequest(me.id, "Повтор"))
        val d = api.myDialog()
        // Pairs each call with the client that makes it, so the forged token is set on that
        // client's session.
        fun on(c: ApiClient, call: suspend () -> Any?) = c to call
        val calls = listOf(
            on(api) { api.me() },
            on(api) { api.orders(false) },
            on(api) { api.createOrder(CreateOrderRequest(me.id, "Ещё")) },
            on(api) { api.orderDetail(order.id) },
            on(api) { api.updateOrderDetails(order.id, UpdateOrderDetailsRequest(order.updatedAt, "Повтор 2")) },
            on(mgr) { mgr.updateOrderStatus(order.id, "IN_PROGRESS") },
            on(mgr) { mgr.updateOrderStage(order.id, UpdateOrderStageRequest("ANALYSIS")) },
            on(api) { api.cancelOrder(order.id) },
            on(api) { api.myDialog() },
            on(api) { api.dialogs() },
            on(api) { api.dialog(d.id) },
            on(api) { api.dialogByClient(me.id) },
            on(api) { api.sendMessage(d.id, SendMessageRequest(text = "привет")) },
            on(api) { api.messagesPage(d.id, 10) },
            on(api) { api.searchMessages(d.id, "привет") },
            on(api) { api.attachments(d.id) },
            on(api) { api.markDialogRead(d.id) },
            on(api) { api.uploadMedia(byteArrayOf(1), "a.bin", "application/octet-stream", "DOCUMENT") },
            on(api) { api.registerDeviceToken("t1") },
            on(api) { api.unregisterDeviceToken("t1") },
            on(api) { api.notificationSettings() },
            on(api) { api.updateNotificationSettings(true, true) },
        )
        // For each call in turn: forge the token, make the call, and expect it to succeed with a
        // new token, which shows that it refreshed and retried; call #i in a message names the
        // failing entry.
        calls.forEachIndexed { i, (c, call) ->
            c.session.accessToken = FORGED
            call()
            assertNotEquals("call #$i kept the refused token", FORGED, c.session.accessToken)
        }
        // cancelOrder ran late in the list after its retry, and its effect is confirmed here.
        assertEquals("CANCELED", api.orderDetail(order.id).order.status)
    }

    @Test fun mapsErrorResponsesToApiException() = test {
        val req = account()
        client().register(req)
        // The same login with a different email fails with login_taken; the reverse gives
        // email_taken.
        expectError(409, "login_taken") { client().register(req.copy(email = "x" + req.email)) }
        expectError(409, "email_taken") { client().register(req.copy(login = "x" + req.login)) }
        expectError(401, "invalid_credentials") { client().login(req.login, "wrong") }
        // login also accepts the email in the login field.
        val api = client().also { it.login(req.email, req.password) }
        // The manager has no dialog of its own, so myDialog is forbidden.
        expectError(403, "forbidden") { manager().myDialog() }
        expectError(404, "not_found") { api.markDialogRead("nope") }
        // An error body that is not an ErrorResponse keeps the status, with "error" and no message.
        try {
            // An unknown base path gives a 404 whose body is not an ErrorResponse.
            ApiClient("$baseUrl/nowhere").me(); fail()
        } catch (e: ApiException) {
            assertEquals(404, e.code); assertEquals("error", e.error); assertNull(e.message)
        }
    }

    @Test fun ordersAreListedCreatedEditedStagedAndCanceled() = test {
        val api = newClient()
        val mgr = manager()
        val created = api.createOrder(CreateOrderRequest(api.session.user!!.id, "Удалить ссылку", links = listOf("https://a.test")))
        assertEquals("CREATED", created.status)
        // orders(false) lists active orders, orders(true) archived ones, and null lists all of
        // them.
        assertTrue(api.orders(false).any { it.id == created.id })
        assertTrue(api.orders(true).none { it.id == created.id })
        assertEquals(listOf(created.id), api.orders(null).map { it.id })

        val detail = api.orderDetail(created.id)
        assertEquals(listOf("https://a.test"), detail.order.links)
        // A new order's timeline holds one CREATED event.
        assertEquals("CREATED", detail.timeline.single().type)
        val edited = api.updateOrderDetails(created.id, UpdateOrderDetailsRequest(created.updatedAt, "Новое название", links = emptyList()))
        assertEquals("Новое название", edited.order.title)
        // Reusing the updatedAt from before the first edit is refused as order_changed.
        expectError(409, "order_changed") {
            api.updateOrderDetails(created.id, UpdateOrderDetailsRequest(created.updatedAt, "Снова"))
        }

        assertEquals("IN_PROGRESS", mgr.updateOrderStatus(created.id, "IN_PROGRESS", "Берём").order.status)
        // Setting the client-action flag with its text moves the status to WAITING_CLIENT.
        val staged = mgr.updateOrderStage(created.id, UpdateOrderStageRequest("REQUESTS", "Пишем", true, "Пришлите паспорт"))
        assertEquals("REQUESTS", staged.order.stageCode)
        assertEquals("WAITING_CLIENT", staged.order.status)
        assertEquals("Пришлите паспорт", api.orderDetail(created.id).order.clientActionText)

        val canceled = api.cancelOrder(created.id, "Передумал")
        assertEquals("CANCELED", canceled.order.status)
        assertEquals("Передумал", canceled.order.cancelReason)
        // Cancelling moves the order from the active list to the archive.
        assertEquals(listOf(created.id), api.orders(true).map { it.id })
        assertTrue(api.orders(false).isEmpty())
    }

    @Test fun chatDialogsMessagesPagingSearchAndRead() = test {
        val api = newClient()
        val mgr = manager()
        val me = api.session.user!!
        val d = api.myDialog()
        assertEquals(me.id, d.clientId)
        assertEquals(listOf(d.id), api.dialogs().map { it.id })
        assertEquals(d.id, api.dialog(d.id).id)
        assertEquals(d.id, mgr.dialogByClient(me.id).id)
        assertTrue(mgr.dialogs().any { it.id == d.id })

        // "&" in a text checks that it survives encoding both in the body and in the search query.
        val sent = listOf("один", "чай & торт", "три").map { api.sendMessage(d.id, SendMessageRequest(text = it)) }
        assertEquals(me.id, sent[0].senderId)
        // A page holds the newest messages, oldest first; hasMore and nextCursor lead to older
        // ones.
        val page = api.messagesPage(d.id, 2)
        assertEquals(listOf("чай & торт", "три"), page.items.map { it.text })
        assertTrue(page.hasMore)
        val older = api.messagesPage(d.id, 2, page.nextCursor)
        assertEquals(listOf("один"), older.items.map { it.text })
        assertFalse(older.hasMore)
        // The last page has no cursor.
        assertNull(older.nextCursor)
        // messages returns the whole dialog in send order.
        assertEquals(sent.map { it.id }, api.messages(d.id).map { it.id })
        assertEquals(listOf(sent[1].id), api.searchMessages(d.id, "& торт").map { it.id })

        // The client's three messages are unread for the manager until markDialogRead.
        assertEquals(3, mgr.dialog(d.id).unreadCount)
        mgr.markDialogRead(d.id)
        assertEquals(0, mgr.dialog(d.id).unreadCount)
        assertTrue(api.messages(d.id).all { it.read })
    }

    @Test fun uploadsMediaServedWithoutAuthAndListsItAsAttachment() = test {
        val api = newClient()
        val bytes = "голосовое".toByteArray()
        val att = api.uploadMedia(bytes, "voice.m4a", "audio/mp4", "VOICE", 1500)
        assertEquals("VOICE", att.kind)
        assertEquals("audio/mp4", att.mimeType)
        assertEquals(bytes.size.toLong(), att.sizeBytes)
        assertEquals(1500L, att.durationMs)
        // The media URL is fetched with a plain URL connection and no token, and it returns the
        // uploaded bytes.
        assertArrayEquals(bytes, URI(att.url!!).toURL().readBytes())
        // Without a duration argument, durationMs is null.
        assertNull(api.uploadMedia(bytes, "a.txt", "text/plain", "DOCUMENT").durationMs)

        val d = api.myDialog()
        val msg = api.sendMessage(d.id, SendMessageRequest("VOICE", attachment = att))
        assertEquals(att, msg.attachment)
        api.sendMessage(d.id, SendMessageRequest(text = "без файла"))
        // Only messages with an attachment are listed; the text-only one is skipped.
        assertEquals(listOf(msg.id), api.attachments(d.id).map { it.messageId })
        // A kind filter narrows the list; a kind with no matches gives an empty list.
        assertEquals(att, api.attachments(d.id, "VOICE").single().attachment)
        assertTrue(api.attachments(d.id, "DOCUMENT").isEmpty())
    }

    @Test fun pushTokenIsRegisteredAndUnregistered() = test {
        val api = newClient()
        val id = api.session.user!!.id
        api.registerDeviceToken("fcm-1")
        // Read straight from the server's store; the token is recorded with platform "ANDROID".
        assertEquals(mapOf("fcm-1" to "ANDROID"), server.store.pushTokens(id))
        api.unregisterDeviceToken("fcm-1")
        assertTrue(server.store.pushTokens(id).isEmpty())
    }

    @Test fun notificationSettingsAreReadAndSaved() = test {
        val api = newClient()
        // A new account starts with notifications enabled and not detailed.
        assertEquals(NotificationSettingsDto(enabled = true, detailed = false), api.notificationSettings())
        assertEquals(NotificationSettingsDto(enabled = false, detailed = true), api.updateNotificationSettings(false, true))
        assertEquals(NotificationSettingsDto(enabled = false, detailed = true), api.notificationSettings())
    }

    @Test fun appUpdateIsReadWithoutSignIn() = test {
        val info = AppUpdateInfo(7, "1.7", "$baseUrl/app.apk", "Исправления", true)
        // Set directly in the store; appUpdate needs no session.
        server.store.appUpdate = info
        assertEquals(info, client().appUpdate())
        // Version code 7 counts as newer than 6.
        assertTrue(info.isNewerThan(6))
    }

    @Test fun eventsCarryTypingOutAndOtherUsersMessagesIn() = test {
        val api = newClient()
        val mgr = manager()
        val d = api.myDialog()
        // The client's stream is tied to its dialog, while the manager's has no dialog filter.
        val mine = events(api, d.id)
        val staff = events(mgr)
        // Both sockets must be ONLINE before typing or sending, or those events could be missed.
        mine.next(STATE, "ONLINE")
        staff.next(STATE, "ONLINE")
        // The typing forwarder starts with the session: repeat until the first one goes out.
        val typing = withTimeout(10_000) {
            var e: WsEventDto? = null
            while (e == null) {
                api.sendTyping(d.id, true)
                e = withTimeoutOrNull(300) { staff.next("typing") }
            }
            e
        }
        // The payload decodes to the sender's user id with active set to true.
        val t = api.decodeTyping(typing.payload!!)!!
        assertEquals(api.session.user!!.id, t.userId)
        assertTrue(t.active)

        val sent = mgr.sendMessage(d.id, SendMessageRequest(text = "Здравствуйте"))
        // next skips other events on the client's stream until the new message arrives.
        val got = mine.next("message.new")
        assertEquals(d.id, got.dialogId)
        // The pushed message equals the one that the send call returned.
        assertEquals(sent, api.decodeMessage(got.payload!!))
    }

    @Test fun eventsRefreshARefusedSocketTokenAndReconnect() = test {
        // Without a session the flow only reports OFFLINE.
        assertEquals(listOf("OFFLINE"), client().eventsFlow().toList().map { it.payload })
        val api = newClient()
        api.session.accessToken = FORGED
        val ev = events(api)
        // The socket is first refused with the forged token and reports OFFLINE, then the client
        // refreshes and reconnects.
        ev.next(STATE, "OFFLINE")
        ev.next(STATE, "ONLINE")
        // The reconnect left a new access token in the session.
        assertNotEquals(FORGED, api.session.accessToken)
    }
}
