// Stand-in for the service centre's backend, which is not part of this project. It serves the
// calls the app's ApiClient makes (REST under /api/v1, the /ws events socket, uploaded media) and
// keeps everything in memory (StubStore): a restart forgets all but the manager account, which
// comes from the start options. Run alone: see main() below; tests start it with StubServer.
package com.prinevio.stubs.server

import com.prinevio.shared.api.*
import io.ktor.http.*
import io.ktor.http.content.*
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.*
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.*
import io.ktor.server.response.*
import io.ktor.server.routing.*
import io.ktor.server.websocket.*
import io.ktor.utils.io.toByteArray
import io.ktor.websocket.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

data class StubOptions(
    val host: String = "127.0.0.1",
    val port: Int = 8080,
    val managerEmail: String = "manager@example.test",
    val managerLogin: String = "manager",
    val managerPassword: String = "manager123",
    val managerName: String = "Менеджер",
    val accessTtlSeconds: Long = 900,
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    val updateUrl: String? = null,
    val updateNotes: String? = null,
    val updateRequired: Boolean = false,
)

class StubServer(val options: StubOptions = StubOptions()) {
    val store = StubStore(options)
    private var server: EmbeddedServer<*, *>? = null

    /** Starts without blocking and answers the bound port (a free one when the options say 0). */
    fun start(): Int {
        val s = embeddedServer(CIO, port = options.port, host = options.host) { stubModule(store) }
        s.start(wait = false)
        server = s
        return runBlocking { s.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }
}

/** `--port N --host H --manager-email E --manager-login L --manager-password P --manager-name N --access-ttl SECONDS
 *  --latest-version-code N --latest-version-name S --update-url U --update-notes S --update-required true|false` */
fun main(args: Array<String>) {
    val a = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val d = StubOptions()
    val options = StubOptions(
        host = a["host"] ?: d.host, port = a["port"]?.toInt() ?: d.port,
        managerEmail = a["manager-email"] ?: d.managerEmail, managerLogin = a["manager-login"] ?: d.managerLogin,
        managerPassword = a["manager-password"] ?: d.managerPassword, managerName = a["manager-name"] ?: d.managerName,
        accessTtlSeconds = a["access-ttl"]?.toLong() ?: d.accessTtlSeconds,
        latestVersionCode = a["latest-version-code"]?.toInt() ?: d.latestVersionCode,
        latestVersionName = a["latest-version-name"] ?: d.latestVersionName, updateUrl = a["update-url"],
        updateNotes = a["update-notes"], updateRequired = a["update-required"].toBoolean(),
    )
    val port = StubServer(options).start()
    println("Stand-in backend on http://${options.host}:$port (manager: ${options.managerLogin})")
    Thread.currentThread().join()
}

private fun bearer(call: ApplicationCall) =
    call.request.headers[HttpHeaders.Authorization]?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

private fun Application.stubModule(store: StubStore) {
    install(ContentNegotiation) { json(store.json) }
    install(WebSockets)
    intercept(ApplicationCallPipeline.Plugins) {
        try {
            proceed()
        } catch (e: ApiError) {
            context.respond(HttpStatusCode.fromValue(e.status), ErrorResponse(e.code, e.message))
        } catch (e: BadRequestException) {
            context.respond(HttpStatusCode.BadRequest, ErrorResponse("bad_request", e.message))
        } catch (e: ContentTransformationException) {
            context.respond(HttpStatusCode.BadRequest, ErrorResponse("bad_request", e.message))
        }
    }
    fun ApplicationCall.user() = bearer(this)?.let(store::userByAccessToken) ?: fail(401, "unauthorized")
    fun ApplicationCall.id(name: String = "id") = parameters[name]!!
    fun ApplicationCall.limit() = request.queryParameters["limit"]?.toIntOrNull()?.coerceAtLeast(1) ?: 50

    routing {
        post("/api/v1/auth/register") { call.respond(HttpStatusCode.Created, store.register(call.receive())) }
        post("/api/v1/auth/login") { call.respond(store.login(call.receive())) }
        post("/api/v1/auth/refresh") { call.respond(store.refresh(call.receive<RefreshRequest>().refreshToken)) }
        get("/api/v1/auth/me") { call.respond(call.user().dto) }
        post("/api/v1/auth/logout") {
            store.logout(call.receive<LogoutRequest>().refreshToken)
            call.respond(HttpStatusCode.NoContent)
        }
        get("/api/v1/app/update") { call.respond(store.appUpdate) }

        get("/api/v1/orders") { call.respond(store.orders(call.user(), call.request.queryParameters["scope"])) }
        post("/api/v1/orders") { call.respond(HttpStatusCode.Created, store.createOrder(call.user(), call.receive())) }
        get("/api/v1/orders/{id}") { call.respond(store.orderDetail(call.user(), call.id())) }
        put("/api/v1/orders/{id}/details") { call.respond(store.updateDetails(call.user(), call.id(), call.receive())) }
        patch("/api/v1/orders/{id}/status") { call.respond(store.updateStatus(call.user(), call.id(), call.receive())) }
        post("/api/v1/orders/{id}/stage") { call.respond(store.updateStage(call.user(), call.id(), call.receive())) }
        post("/api/v1/orders/{id}/cancel") {
            call.respond(store.cancel(call.user(), call.id(), call.receive<CancelOrderRequest>().reason))
        }

        get("/api/v1/chat/my-dialog") { call.respond(store.myDialog(call.user())) }
        get("/api/v1/chat/dialogs") { call.respond(store.dialogs(call.user())) }
        get("/api/v1/chat/dialogs/{id}") { call.respond(store.dialog(call.user(), call.id())) }
        get("/api/v1/chat/dialogs/by-client/{clientId}") { call.respond(store.dialogByClient(call.user(), call.id("clientId"))) }
        post("/api/v1/chat/dialogs/{id}/read") {
            store.markRead(call.user(), call.id())
            call.respond(HttpStatusCode.NoContent)
        }
        get("/api/v1/chat/dialogs/{id}/messages") {
            val page = store.messages(call.user(), call.id(), call.limit(), call.request.queryParameters["before"])
            call.response.header("X-Has-More", page.hasMore.toString())
            page.nextCursor?.let { call.response.header("X-Next-Cursor", it) }
            call.respond(MessagesResponse(page.items))
        }
        get("/api/v1/chat/dialogs/{id}/messages/search") {
            call.respond(store.search(call.user(), call.id(), call.request.queryParameters["q"].orEmpty(), call.limit()))
        }
        post("/api/v1/chat/dialogs/{id}/messages") { call.respond(store.send(call.user(), call.id(), call.receive())) }
        get("/api/v1/chat/dialogs/{id}/attachments") {
            call.respond(store.attachments(call.user(), call.id(), call.request.queryParameters["kind"]))
        }

        // Uploads are kept and served back, without auth, at the url answered.
        post("/api/v1/media") {
            call.user()
            val fields = mutableMapOf<String, String>()
            var file: Pair<ByteArray, String>? = null
            call.receiveMultipart().forEachPart { part ->
                when (part) {
                    is PartData.FormItem -> fields[part.name.orEmpty()] = part.value
                    is PartData.FileItem -> file = part.provider().toByteArray() to (part.contentType?.toString() ?: "application/octet-stream")
                    else -> {}
                }
                part.dispose()
            }
            val (bytes, mime) = file ?: fail(400, "file_required")
            val kind = fields["kind"]?.takeIf { it.isNotBlank() } ?: fail(400, "kind_required")
            val key = store.saveMedia(bytes, mime)
            val url = "http://${call.request.headers[HttpHeaders.Host]}/media/$key"
            call.respond(AttachmentDto(
                kind = kind, url = url, storageKey = key, mimeType = mime, sizeBytes = bytes.size.toLong(),
                durationMs = fields["durationMs"]?.toLongOrNull(),
            ))
        }
        get("/media/{key}") {
            val f = store.media(call.id("key")) ?: fail(404, "not_found")
            call.respondBytes(f.bytes, ContentType.parse(f.mimeType))
        }

        post("/api/v1/push/token") {
            val req = call.receive<RegisterDeviceTokenRequest>()
            store.registerPushToken(call.user(), req.token, req.platform)
            call.respond(HttpStatusCode.NoContent)
        }
        delete("/api/v1/push/token") {
            store.unregisterPushToken(call.user(), call.receive<UnregisterDeviceTokenRequest>().token)
            call.respond(HttpStatusCode.NoContent)
        }
        get("/api/v1/settings/notifications") { call.respond(store.notificationSettings(call.user().id)) }
        put("/api/v1/settings/notifications") {
            val req = call.receive<UpdateNotificationSettingsRequest>()
            call.respond(store.setNotificationSettings(call.user(), NotificationSettingsDto(req.enabled, req.detailed)))
        }

        // Events: Bearer header or ?token=, optionally scoped by ?dialogId=. A refused token gets an
        // "error" frame and close code 1008.
        webSocket("/ws") {
            val user = (bearer(call) ?: call.request.queryParameters["token"])?.let(store::userByAccessToken)
            if (user == null) {
                send(Frame.Text(store.json.encodeToString(WsEventDto("error", "unauthorized"))))
                close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "unauthorized"))
                return@webSocket
            }
            val conn = store.open(user, call.request.queryParameters["dialogId"])
            if (conn == null) {
                close(CloseReason(CloseReason.Codes.CANNOT_ACCEPT, "no such dialog"))
                return@webSocket
            }
            val writer = launch { for (text in conn.out) send(Frame.Text(text)) }
            try {
                for (frame in incoming) if (frame is Frame.Text) store.onFrame(conn, frame.readText())
            } finally {
                store.close(conn)
                writer.cancel()
            }
        }
    }
}
