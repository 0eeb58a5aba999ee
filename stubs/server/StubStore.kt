// The stand-in backend's state and rules, all in memory: accounts, tokens, orders, dialogs, media,
// push tokens, settings, and the open websockets that changes are pushed to. One lock guards it all.
package com.prinevio.stubs.server

import com.prinevio.shared.api.*
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.*
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** An error answered as `status` + `{error, message}`. */
class ApiError(val status: Int, val code: String, message: String? = null) : RuntimeException(message)

fun fail(status: Int, code: String, message: String? = null): Nothing = throw ApiError(status, code, message)

class User(val dto: UserDto, val passwordHash: String, @Volatile var blocked: Boolean = false) {
    val id get() = dto.id
    val isStaff get() = dto.role != "CLIENT"
}

class MediaFile(val bytes: ByteArray, val mimeType: String)

/** An open websocket: the user, its dialog scope, and the frames queued for it. */
class Conn(val user: User, val dialogId: String?) {
    val out = Channel<String>(Channel.UNLIMITED)
}

private class StageDef(val code: String, val title: String, val description: String)

private class OrderRec(var dto: OrderDto) {
    val events = mutableListOf<OrderEventDto>()
    val stageComments = mutableMapOf<Int, String>()
    val stageCompletedAt = mutableMapOf<Int, String>()
}

private class DialogRec(val id: String, val clientId: String, val createdAt: String) {
    val messages = mutableListOf<MessageDto>()
    val byKey = mutableMapOf<String?, String>()
}

private val RECEIVED = StageDef("RECEIVED", "Заявка принята", "Менеджер изучает заявку и свяжется с вами.")
private val STAGES = mapOf(
    "REMOVAL" to listOf(
        RECEIVED,
        StageDef("ANALYSIS", "Анализ", "Изучаем ссылки и готовим основания для удаления."),
        StageDef("REQUESTS", "Обращения", "Направляем требования владельцам площадок."),
        StageDef("RESULT", "Результат", "Проверяем удаление и готовим отчёт."),
    ),
    "CALLBACK" to listOf(RECEIVED, StageDef("CALL", "Звонок", "Менеджер перезвонит по указанному телефону.")),
) + listOf("REPUTATION", "SECURITY", "WEBSITE").associateWith {
    listOf(
        RECEIVED,
        StageDef("CONSULTATION", "Консультация", "Специалист разбирает ваш вопрос."),
        StageDef("RECOMMENDATIONS", "Рекомендации", "Готовим письменные рекомендации."),
    )
}
private val ACTIVE = setOf("CREATED", "IN_PROGRESS", "WAITING_CLIENT")
private val STATUSES = ACTIVE + setOf("DONE", "CANCELED")
private val KINDS = setOf("TEXT", "IMAGE", "VOICE", "DOCUMENT")
private val LOGIN = Regex("[a-z0-9_.-]{3,32}")
private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

class StubStore(options: StubOptions) {
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Access token lifetime; tests may change it while the server runs. */
    @Volatile var accessTtlSeconds: Long = options.accessTtlSeconds

    /** What GET /api/v1/app/update answers; tests may change it while the server runs. */
    @Volatile var appUpdate = AppUpdateInfo(
        options.latestVersionCode, options.latestVersionName, options.updateUrl, options.updateNotes, options.updateRequired,
    )

    private val random = SecureRandom()
    private val secret = ByteArray(32).also(random::nextBytes)
    private var seq = 0
    private var lastMillis = 0L
    private val users = LinkedHashMap<String, User>()
    private val refreshTokens = HashMap<String, String>()
    private val orders = LinkedHashMap<String, OrderRec>()
    private val dialogs = LinkedHashMap<String, DialogRec>()
    private val media = HashMap<String, MediaFile>()
    private val pushTokens = HashMap<String, MutableMap<String, String>>()
    private val notifications = HashMap<String, NotificationSettingsDto>()
    private val conns = mutableListOf<Conn>()

    init {
        addUser(options.managerEmail, options.managerLogin, options.managerPassword, options.managerName, "MANAGER")
    }

    // ---- reading, for tests ----

    fun user(identifier: String): User? = synchronized(this) { findUser(identifier) }
    fun pushTokens(userId: String): Map<String, String> = synchronized(this) { pushTokens[userId].orEmpty().toMap() }
    fun notificationSettings(userId: String): NotificationSettingsDto = synchronized(this) { notifications[userId] ?: NotificationSettingsDto() }

    // ---- accounts and tokens ----

    private fun id(prefix: String) = "$prefix${++seq}"

    private fun now(): String {
        lastMillis = maxOf(System.currentTimeMillis(), lastMillis + 1)
        return TIME.format(Instant.ofEpochMilli(lastMillis))
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun pbkdf2(password: String, salt: ByteArray): ByteArray = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun hashPassword(password: String) = ByteArray(16).also(random::nextBytes).let { b64(it) + ":" + b64(pbkdf2(password, it)) }

    private fun passwordMatches(user: User, password: String) =
        user.passwordHash.split(':').map(Base64.getUrlDecoder()::decode).let { (salt, hash) -> MessageDigest.isEqual(hash, pbkdf2(password, salt)) }

    private fun findUser(identifier: String): User? {
        val key = identifier.trim().lowercase()
        return users.values.firstOrNull { it.dto.email.lowercase() == key || it.dto.login == key }
    }

    private fun addUser(email: String, login: String, password: String, name: String, role: String, req: RegisterRequest? = null): User {
        val dto = UserDto(
            id = id("u"), email = email.trim(), login = login.trim().lowercase(), displayName = name.trim(), role = role,
            phone = req?.phone, clientType = req?.clientType ?: "PRIVATE", companyName = req?.companyName,
            siteUrl = req?.siteUrl, inn = req?.inn,
        )
        return User(dto, hashPassword(password)).also { users[dto.id] = it }
    }

    private fun sign(data: String): String = b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray()))

    private fun issue(user: User): AuthResponse {
        val nowSec = System.currentTimeMillis() / 1000
        val claims = buildJsonObject {
            put("sub", user.id); put("role", user.dto.role); put("iat", nowSec); put("exp", nowSec + accessTtlSeconds); put("jti", id("t"))
        }
        val body = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
        val refresh = b64(ByteArray(32).also(random::nextBytes))
        refreshTokens[refresh] = user.id
        return AuthResponse(accessToken = "$body.${sign(body)}", refreshToken = refresh, user = user.dto)
    }

    /** The user an access token belongs to, or null when it is forged, expired or its user is blocked. */
    fun userByAccessToken(token: String): User? = synchronized(this) {
        val parts = token.split('.')
        if (parts.size != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).toByteArray(), parts[2].toByteArray())) return null
        val claims = runCatching { json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject }.getOrNull() ?: return null
        val exp = claims["exp"]?.jsonPrimitive?.long ?: return null
        if (exp <= System.currentTimeMillis() / 1000) return null
        claims["sub"]?.jsonPrimitive?.content?.let { users[it] }?.takeIf { !it.blocked }
    }

    fun register(req: RegisterRequest): AuthResponse = synchronized(this) {
        val login = req.login.trim().lowercase()
        if (!LOGIN.matches(login)) fail(400, "invalid_login")
        if ('@' !in req.email) fail(400, "invalid_email")
        if (req.password.length < 4) fail(400, "invalid_password")
        if (req.displayName.isBlank()) fail(400, "invalid_name")
        if (req.clientType !in setOf("PRIVATE", "BUSINESS")) fail(400, "invalid_client_type")
        if (req.clientType == "BUSINESS" && req.companyName.isNullOrBlank()) fail(400, "company_required")
        if (users.values.any { it.dto.email.equals(req.email.trim(), ignoreCase = true) }) fail(409, "email_taken")
        if (users.values.any { it.dto.login == login }) fail(409, "login_taken")
        issue(addUser(req.email, login, req.password, req.displayName, "CLIENT", req))
    }

    fun login(req: LoginRequest): AuthResponse = synchronized(this) {
        val identifier = (req.identifier ?: req.email)?.takeIf { it.isNotBlank() } ?: fail(400, "identifier_required")
        val user = findUser(identifier)?.takeIf { passwordMatches(it, req.password) } ?: fail(401, "invalid_credentials")
        if (user.blocked) fail(403, "account_blocked")
        issue(user)
    }

    /** Rotates: the refresh token given is spent, a used or revoked one is refused. */
    fun refresh(token: String): AuthResponse = synchronized(this) {
        val user = refreshTokens.remove(token)?.let { users[it] } ?: fail(401, "invalid_refresh_token")
        if (user.blocked) fail(403, "account_blocked")
        issue(user)
    }

    fun logout(token: String?) = synchronized(this) { refreshTokens.remove(token) }

    // ---- orders ----

    private fun stagesOf(o: OrderDto) = STAGES.getValue(o.serviceType)

    /** Fills the fields that follow from status and stage. */
    private fun derive(o: OrderDto): OrderDto {
        val stage = stagesOf(o)[o.stageIndex]
        val whatNext = when {
            o.status == "CANCELED" -> "Заявка отменена."
            o.status == "DONE" -> "Работа завершена. Итоги есть в истории заявки."
            o.requiresClientAction -> o.clientActionText ?: "Менеджер ждёт вашего ответа в чате."
            o.status == "CREATED" -> "Менеджер рассмотрит заявку и свяжется с вами."
            else -> stage.description
        }
        return o.copy(
            stageCode = stage.code, stageTitle = stage.title, stagesTotal = stagesOf(o).size, whatNext = whatNext,
            canCancel = o.status in ACTIVE, canEditDetails = o.status == "CREATED" || o.status == "WAITING_CLIENT",
        )
    }

    private fun orderFor(user: User, id: String): OrderRec =
        orders[id]?.takeIf { user.isStaff || it.dto.clientId == user.id } ?: fail(404, "not_found")

    private fun detail(rec: OrderRec): OrderDetailDto {
        val o = rec.dto
        val stages = stagesOf(o).mapIndexed { i, s ->
            val current = i == o.stageIndex
            val state = when {
                o.status == "DONE" || i < o.stageIndex -> "DONE"
                current && o.status != "CANCELED" -> "CURRENT"
                else -> "PENDING"
            }
            OrderStageDto(
                s.code, s.title, s.description, i, state, current && o.requiresClientAction,
                if (current) o.clientActionText else null, rec.stageComments[i], rec.stageCompletedAt[i],
            )
        }
        val client = users.getValue(o.clientId).dto
        return OrderDetailDto(o, rec.events.reversed(), stages, OrderClientDto(client.id, client.displayName, client.phone, client.email))
    }

    /** Applies a change, records its event, pushes it, and answers the new detail. */
    private fun change(rec: OrderRec, author: User, type: String, updated: OrderDto, comment: String? = null, changes: List<OrderFieldChange> = emptyList()): OrderDetailDto {
        val before = rec.dto
        val at = if (type == "CREATED") updated.updatedAt else now()
        val after = derive(updated.copy(updatedAt = at))
        if (after.status == "DONE") stagesOf(after).indices.forEach { rec.stageCompletedAt.putIfAbsent(it, at) }
        else (0 until after.stageIndex).forEach { rec.stageCompletedAt.putIfAbsent(it, at) }
        rec.dto = after
        rec.events += OrderEventDto(
            id = id("e"), orderId = after.id, fromStatus = before.status.takeIf { type != "CREATED" }, toStatus = after.status,
            comment = comment, authorId = author.id, createdAt = at, type = type,
            stageCode = after.stageCode.takeIf { type == "STAGE_CHANGED" }, stageTitle = after.stageTitle.takeIf { type == "STAGE_CHANGED" },
            changes = changes, authorName = author.dto.displayName,
        )
        val payload = json.encodeToString(after)
        val toSee = { c: Conn -> c.user.isStaff || c.user.id == after.clientId }
        emit(toSee, WsEventDto("order.updated", payload, orderId = after.id))
        if (before.status != after.status) emit(toSee, WsEventDto("order.status_changed", payload, orderId = after.id))
        return detail(rec)
    }

    fun orders(user: User, scope: String?): OrdersResponse = synchronized(this) {
        OrdersResponse(orders.values.map { it.dto }
            .filter { user.isStaff || it.clientId == user.id }
            .filter { scope == null || (scope == "archive") == (it.status !in ACTIVE) }
            .sortedByDescending { it.updatedAt })
    }

    fun createOrder(user: User, req: CreateOrderRequest): OrderDto = synchronized(this) {
        val client = if (user.isStaff) users[req.clientId]?.takeIf { !it.isStaff } ?: fail(400, "invalid_client")
        else if (req.clientId == user.id) user else fail(403, "forbidden")
        if (req.serviceType !in STAGES) fail(400, "invalid_service_type")
        val title = req.title?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "invalid_title")
        val at = now()
        val dto = OrderDto(
            id = id("o"), clientId = client.id, title = title, description = req.description, status = "CREATED",
            createdAt = at, updatedAt = at, serviceType = req.serviceType, links = req.links, sourceType = req.sourceType,
            urgency = req.urgency, contactPreference = req.contactPreference, clientType = req.clientType,
            companyName = req.companyName, siteUrl = req.siteUrl, inn = req.inn,
            confidentialityRequired = req.confidentialityRequired, documents = req.documents,
            clientName = client.dto.displayName, clientPhone = client.dto.phone,
        )
        val rec = OrderRec(dto).also { orders[dto.id] = it }
        change(rec, user, "CREATED", dto).order
    }

    fun orderDetail(user: User, id: String): OrderDetailDto = synchronized(this) { detail(orderFor(user, id)) }

    fun updateDetails(user: User, id: String, req: UpdateOrderDetailsRequest): OrderDetailDto = synchronized(this) {
        val rec = orderFor(user, id)
        val o = rec.dto
        if (!o.canEditDetails) fail(403, "forbidden")
        if (req.expectedUpdatedAt != o.updatedAt) fail(409, "order_changed")
        if (req.title.isBlank()) fail(400, "invalid_title")
        val n = o.copy(
            title = req.title.trim(), description = req.description, links = req.links, urgency = req.urgency,
            contactPreference = req.contactPreference, clientType = req.clientType, companyName = req.companyName,
            siteUrl = req.siteUrl, inn = req.inn, confidentialityRequired = req.confidentialityRequired,
        )
        val changes = listOfNotNull(
            diff("title", "Название", o.title, n.title), diff("description", "Описание", o.description, n.description),
            diff("links", "Ссылки", o.links.joinToString("\n"), n.links.joinToString("\n"), "LIST"),
            diff("urgency", "Оперативность", o.urgency, n.urgency), diff("contactPreference", "Связь", o.contactPreference, n.contactPreference),
            diff("clientType", "Обращение", o.clientType, n.clientType), diff("companyName", "Компания", o.companyName, n.companyName),
            diff("siteUrl", "Сайт", o.siteUrl, n.siteUrl), diff("inn", "ИНН", o.inn, n.inn),
            diff("confidentialityRequired", "Конфиденциальность", "${o.confidentialityRequired}", "${n.confidentialityRequired}", "BOOLEAN"),
        )
        if (changes.isEmpty()) detail(rec) else change(rec, user, "DETAILS_UPDATED", n, changes = changes)
    }

    private fun diff(field: String, label: String, from: String?, to: String?, kind: String = "TEXT") =
        if (from == to) null else OrderFieldChange(field, label, from, to, kind)

    fun updateStatus(user: User, id: String, req: UpdateOrderStatusRequest): OrderDetailDto = synchronized(this) {
        val rec = orderFor(user, id)
        if (!user.isStaff) fail(403, "forbidden")
        if (req.status !in STATUSES) fail(400, "invalid_status")
        val o = rec.dto
        val waiting = req.status == "WAITING_CLIENT"
        change(rec, user, "STATUS_CHANGED", o.copy(
            status = req.status, requiresClientAction = waiting,
            clientActionText = if (waiting) req.comment ?: o.clientActionText else null,
            stageIndex = if (req.status == "DONE") stagesOf(o).lastIndex else o.stageIndex,
        ), req.comment)
    }

    fun updateStage(user: User, id: String, req: UpdateOrderStageRequest): OrderDetailDto = synchronized(this) {
        val rec = orderFor(user, id)
        if (!user.isStaff || rec.dto.status !in ACTIVE) fail(403, "forbidden")
        val index = stagesOf(rec.dto).indexOfFirst { it.code == req.stageCode }.takeIf { it >= 0 } ?: fail(400, "invalid_stage")
        req.comment?.let { rec.stageComments[index] = it }
        change(rec, user, "STAGE_CHANGED", rec.dto.copy(
            stageIndex = index, status = if (req.requiresClientAction) "WAITING_CLIENT" else "IN_PROGRESS",
            requiresClientAction = req.requiresClientAction, clientActionText = req.clientActionText.takeIf { req.requiresClientAction },
        ), req.comment)
    }

    fun cancel(user: User, id: String, reason: String?): OrderDetailDto = synchronized(this) {
        val rec = orderFor(user, id)
        if (!rec.dto.canCancel) fail(403, "forbidden")
        change(rec, user, "STATUS_CHANGED", rec.dto.copy(
            status = "CANCELED", cancelReason = reason, requiresClientAction = false, clientActionText = null,
        ), reason)
    }

    // ---- chat ----

    private fun dialogOf(clientId: String): DialogRec =
        dialogs.values.firstOrNull { it.clientId == clientId } ?: DialogRec(id("d"), clientId, now()).also { dialogs[it.id] = it }

    private fun dialogFor(user: User, id: String): DialogRec =
        dialogs[id]?.takeIf { user.isStaff || it.clientId == user.id } ?: fail(404, "not_found")

    private fun dialogDto(d: DialogRec, viewer: User): DialogDto {
        val c = users.getValue(d.clientId).dto
        val last = d.messages.lastOrNull()
        return DialogDto(
            d.id, d.clientId, d.createdAt, c.displayName, c.phone, c.email, c.clientType, c.companyName, c.siteUrl, c.inn,
            last?.text, last?.kind, last?.createdAt,
            d.messages.count { !it.read && (it.senderRole != "CLIENT") != viewer.isStaff },
        )
    }

    /** A websocket that sees this dialog: its user may, and its scope is this dialog or none. */
    private fun covers(c: Conn, d: DialogRec) = (c.user.isStaff || c.user.id == d.clientId) && (c.dialogId == null || c.dialogId == d.id)

    /** Pushes to the dialog's sockets on one side (staff or client), or on both when [staffSide] is null. */
    private fun emitDialog(d: DialogRec, type: String, payload: String, staffSide: Boolean?) =
        emit({ c -> covers(c, d) && (staffSide == null || c.user.isStaff == staffSide) }, WsEventDto(type, payload, dialogId = d.id))

    fun myDialog(user: User): DialogDto = synchronized(this) {
        if (user.isStaff) fail(403, "forbidden")
        dialogDto(dialogOf(user.id), user)
    }

    fun dialogs(user: User): DialogsResponse = synchronized(this) {
        val list = if (user.isStaff) dialogs.values.toList() else listOf(dialogOf(user.id))
        DialogsResponse(list.map { dialogDto(it, user) }.sortedByDescending { it.lastMessageAt ?: it.createdAt })
    }

    fun dialog(user: User, id: String): DialogDto = synchronized(this) { dialogDto(dialogFor(user, id), user) }

    fun dialogByClient(user: User, clientId: String): DialogDto = synchronized(this) {
        if (!user.isStaff && user.id != clientId) fail(403, "forbidden")
        users[clientId]?.takeIf { !it.isStaff } ?: fail(404, "not_found")
        dialogDto(dialogOf(clientId), user)
    }

    /** Marks the messages of the other side as read and tells both sides. */
    fun markRead(user: User, id: String) = synchronized(this) {
        val d = dialogFor(user, id)
        val at = now()
        d.messages.replaceAll { if (!it.read && (it.senderRole != "CLIENT") != user.isStaff) it.copy(read = true, readAt = at) else it }
        emitDialog(d, "dialog.read", json.encodeToString(DialogReadEvent(user.id, at)), null)
        emitDialog(d, "dialog.updated", d.id, null)
    }

    /** Marks the messages that reached [readerStaff]'s side delivered and tells their senders. */
    private fun deliver(d: DialogRec, readerStaff: Boolean) {
        val at = now()
        d.messages.replaceAll { m ->
            if (m.delivered || (m.senderRole != "CLIENT") == readerStaff) m
            else m.copy(delivered = true, deliveredAt = at).also {
                emitDialog(d, "message.delivered", json.encodeToString(MessageDeliveryEvent(m.id, at)), !readerStaff)
            }
        }
    }

    fun messages(user: User, id: String, limit: Int, before: String?): MessagePage = synchronized(this) {
        val d = dialogFor(user, id)
        deliver(d, user.isStaff)
        val end = before?.let { b -> d.messages.indexOfFirst { it.id == b } }?.takeIf { it >= 0 } ?: d.messages.size
        val items = d.messages.subList(maxOf(0, end - limit), end).toList()
        val hasMore = end - items.size > 0
        MessagePage(items, hasMore, if (hasMore) items.first().id else null)
    }

    fun search(user: User, id: String, q: String, limit: Int): MessagesResponse = synchronized(this) {
        val d = dialogFor(user, id)
        MessagesResponse(if (q.isBlank()) emptyList() else d.messages.filter { it.text?.contains(q.trim(), ignoreCase = true) == true }.takeLast(limit))
    }

    fun send(user: User, id: String, req: SendMessageRequest): MessageDto = synchronized(this) {
        val d = dialogFor(user, id)
        val key = req.idempotencyKey?.let { "${user.id}|$it" }
        d.messages.firstOrNull { it.id == d.byKey[key] }?.let { return it }
        if (req.kind !in KINDS) fail(400, "invalid_kind")
        if (if (req.kind == "TEXT") req.text.isNullOrBlank() else req.attachment == null) fail(400, "empty_message")
        val at = now()
        val peerOnline = conns.any { covers(it, d) && it.user.isStaff != user.isStaff }
        val m = MessageDto(
            id = id("m"), dialogId = d.id, senderId = user.id, senderRole = user.dto.role, kind = req.kind, text = req.text,
            attachment = req.attachment, createdAt = at, delivered = peerOnline, read = false,
            senderName = user.dto.displayName, deliveredAt = at.takeIf { peerOnline },
        )
        d.messages += m
        key?.let { d.byKey[it] = m.id }
        emitDialog(d, "message.new", json.encodeToString(m), !user.isStaff)
        if (peerOnline) emitDialog(d, "message.delivered", json.encodeToString(MessageDeliveryEvent(m.id, at)), user.isStaff)
        emitDialog(d, "dialog.updated", d.id, null)
        m
    }

    fun attachments(user: User, id: String, kind: String?): AttachmentsResponse = synchronized(this) {
        val d = dialogFor(user, id)
        AttachmentsResponse(d.messages.filter { it.attachment != null && (kind == null || it.kind == kind) }.map {
            DialogAttachment(messageId = it.id, createdAt = it.createdAt, attachment = it.attachment!!)
        })
    }

    // ---- media, push, settings ----

    fun saveMedia(bytes: ByteArray, mimeType: String): String = synchronized(this) {
        b64(ByteArray(12).also(random::nextBytes)).also { media[it] = MediaFile(bytes, mimeType) }
    }

    fun media(key: String): MediaFile? = synchronized(this) { media[key] }

    fun registerPushToken(user: User, token: String, platform: String) = synchronized(this) {
        // A token names one device: it belongs to the last user who registered it.
        pushTokens.values.forEach { it.remove(token) }
        pushTokens.getOrPut(user.id) { mutableMapOf() }[token] = platform
    }

    fun unregisterPushToken(user: User, token: String) = synchronized(this) { pushTokens[user.id]?.remove(token) }

    fun setNotificationSettings(user: User, s: NotificationSettingsDto) = synchronized(this) { s.also { notifications[user.id] = it } }

    // ---- websockets ----

    private fun emit(to: (Conn) -> Boolean, event: WsEventDto) {
        val text = json.encodeToString(event)
        conns.filter(to).forEach { it.out.trySend(text) }
    }

    /** Opens a socket; null when it may not see the dialog it names. Messages waiting for this side count as delivered. */
    fun open(user: User, dialogId: String?): Conn? = synchronized(this) {
        val seen = if (dialogId != null) listOf(dialogs[dialogId]?.takeIf { user.isStaff || it.clientId == user.id } ?: return null)
        else dialogs.values.filter { user.isStaff || it.clientId == user.id }
        Conn(user, dialogId).also { conns += it; seen.forEach { d -> deliver(d, user.isStaff) } }
    }

    fun close(conn: Conn) = synchronized(this) { conns -= conn; conn.out.close() }

    /** A client frame: typing in a dialog is relayed to the dialog's other side. */
    fun onFrame(conn: Conn, text: String): Unit = synchronized(this) {
        val cmd = runCatching { json.decodeFromString<TypingCommand>(text) }.getOrNull() ?: return
        val d = dialogs[cmd.dialogId]?.takeIf { cmd.type == "typing" && (conn.user.isStaff || it.clientId == conn.user.id) } ?: return
        val typing = TypingEventDto(d.id, conn.user.id, conn.user.dto.role, cmd.active)
        emitDialog(d, "typing", json.encodeToString(typing), !conn.user.isStaff)
    }
}
