/*
 * Drives the chat screens of MainActivity under Robolectric and checks the results both on screen
 * and on the server. Each test first seeds accounts, dialogs and messages with blocking ApiClient
 * calls (api, client, say). It then signs the app in and navigates to a chat through
 * openClientChat or openManagerChat, which return only once "на связи" is shown. Assertions mix
 * Compose semantics lookups, such as node counts and waits on content descriptions, with server
 * state read back through the API. The tests share one backend, so uniqueName keeps dialogs and
 * list rows apart between them.
 */
package com.prinevio.mobile.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prinevio.mobile.MainActivity
import com.prinevio.mobile.TestBackend
import com.prinevio.mobile.launchApp
import com.prinevio.mobile.resetApp
import com.prinevio.mobile.waitForText
import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.CreateOrderRequest
import com.prinevio.shared.api.DialogDto
import com.prinevio.shared.api.SendMessageRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.UUID

/** Chat jobs J17/J18 through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * The rule hosts no activity of its own; each test gets its screen from launchApp inside the
     * open helpers.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Runs before every test: TestBackend.start() comes first, then resetApp(), so each test
     * launches from a reset app.
     */
    @Before fun setUp() { TestBackend.start(); resetApp() }

    /**
     * Blocks the test thread on a suspend call, so seeding and API assertions happen in order with
     * the UI steps; a failing call throws straight into the test.
     */
    private fun <T> api(block: suspend () -> T): T = runBlocking { block() }

    /**
     * Six characters of a random UUID give each call its own display name, such as "Клиент
     * 3f2a9c"; manager tests rely on this because they find the dialog row by this exact name.
     */
    private fun uniqueName() = "Клиент ${UUID.randomUUID().toString().take(6)}"

    /** A new client account and its dialog. */
    private fun client(name: String = uniqueName()): Pair<ApiClient, DialogDto> =
        TestBackend.newClient(name).let { c -> c to api { c.myDialog() } }

    /**
     * Sends each text as a separate message, one blocking call each and in argument order, so
     * say(c, d, "a", "b") leaves "b" as the newest.
     */
    private fun say(c: ApiClient, d: DialogDto, vararg texts: String) =
        texts.forEach { t -> api { c.sendMessage(d.id, SendMessageRequest(text = t)) } }

    /**
     * Counts nodes whose text equals the argument exactly; it returns 0 when nothing matches,
     * which the tests use to assert absence.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Polls for up to 15 seconds for at least one node with this content description; on timeout
     * waitUntil throws and fails the test.
     */
    private fun waitForDescription(d: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Finds the message input by requiring a text-input action together with the text "Сообщение",
     * so a plain label with the same text is not matched.
     */
    private fun messageField() = rule.onNode(hasSetTextAction() and hasText("Сообщение"))

    /**
     * Types into the field and taps send, without waiting for the server; callers follow it with
     * waitForDescription("Отправлено").
     */
    private fun send(text: String) {
        messageField().performTextInput(text)
        rule.onNodeWithContentDescription("Отправить сообщение").performClick()
    }

    /** The app signed in as [c], on its chat tab, with the events socket on line. */
    private fun openClientChat(c: ApiClient): ActivityScenario<MainActivity> {
        // Signing in must precede launchApp so that the app starts with this client's session.
        TestBackend.signInApp(c)
        return launchApp().also {
            // The tab must be composed before it can be clicked, so the helper waits for its label
            // first.
            rule.waitForText("Чат")
            rule.onNodeWithText("Чат").performClick()
            // Returning only after "на связи" appears lets tests that expect messages pushed from
            // the server rely on the connection being up.
            rule.waitForText("на связи")
        }
    }

    /** The app signed in as the manager, with [name]'s dialog opened from the chats list. */
    private fun openManagerChat(name: String) {
        TestBackend.signInApp(TestBackend.manager())
        launchApp()
        rule.waitForText("Чаты")
        rule.onNodeWithText("Чаты").performClick()
        rule.waitForText(name)
        rule.onNodeWithText(name).performClick()
        // Waiting for the "Заявки клиента" description confirms that the dialog view has opened
        // before the connection status is checked.
        waitForDescription("Заявки клиента")
        rule.waitForText("на связи")
    }

    /**
     * Covers both directions: a typed message must reach the server with the client as sender, and
     * a message the manager posts through the API must appear on screen without any action by the
     * client.
     */
    @Test fun clientSendsATextAndSeesTheManagersAnswerLive() {
        val (c, d) = client()
        openClientChat(c)
        send("Когда будет готово?")
        waitForDescription("Отправлено")
        // single() fails if the dialog holds anything besides this message, so the test also
        // checks that nothing else was posted.
        val sent = api { TestBackend.manager().messagesPage(d.id, 30) }.items.single()
        // Pairing text with sender checks both in one assertion; session.user?.id is the id of the
        // signed-in client.
        assertEquals("Когда будет готово?" to c.session.user?.id, sent.text to sent.senderId)
        api { TestBackend.manager().sendMessage(d.id, SendMessageRequest(text = "Готово завтра")) }
        rule.waitForText("Готово завтра")
    }

    /**
     * Seeds 32 messages, "Старое 1" oldest through "Старое 32" newest, so that older messages must
     * be paged in through "Показать более ранние".
     */
    @Test fun olderMessagesPageIn() {
        val (c, d) = client()
        say(c, d, *Array(32) { "Старое ${it + 1}" })
        openClientChat(c)
        // The newest message being visible shows that the first page has loaded.
        rule.waitForText("Старое 32")
        // The message list has no label, so it is located by its scroll-to-index action.
        val list = rule.onNode(hasScrollToIndexAction())
        list.performScrollToNode(hasText("Показать более ранние"))
        rule.onNodeWithText("Показать более ранние").performClick()
        // performScrollToNode throws while "Старое 1" is not in the list yet; runCatching turns
        // each attempt into one poll until the older page arrives.
        rule.waitUntil(15_000) { runCatching { list.performScrollToNode(hasText("Старое 1")) }.isSuccess }
        // The control is gone once the oldest message has loaded, which is how the screen shows
        // that no earlier pages remain.
        assertEquals(0, count("Показать более ранние"))
    }

    @Test fun attachesADocument() {
        val (c, d) = client()
        val scenario = openClientChat(c)
        // The file is placed in the app's cache directory so that a file Uri to it can be handed
        // back as the picked item.
        val file = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "akt.pdf")
        // The file holds 1234 bytes, each 7; the size is checked later against the server's
        // sizeBytes.
        file.writeBytes(ByteArray(1234) { 7 })
        rule.onNodeWithContentDescription("Добавить вложение").performClick()
        // Lets the click finish starting the picker before the shadow is asked for that started
        // activity.
        rule.waitForIdle()
        scenario.onActivity { a ->
            val picker = shadowOf(a).nextStartedActivityForResult.intent
            // The picker must request any content type through ACTION_GET_CONTENT.
            assertEquals(Intent.ACTION_GET_CONTENT to "*/*", picker.action to picker.type)
            // Returns the file as an OK result, in the way a system picker delivers a choice.
            shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        rule.waitForText("Документ")
        val attachment = api { c.attachments(d.id) }.single().attachment
        // Kind and byte count read back from the server show that the whole file was uploaded as a
        // document.
        assertEquals("DOCUMENT" to 1234L, attachment.kind to attachment.sizeBytes)
    }

    @Test fun recordsSendsAndPlaysAVoiceNote() {
        // The permission is granted up front so that tapping record does not stop at a permission
        // request.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val players = mutableListOf<ShadowMediaPlayer>()
        // Each MediaPlayer the app creates adds its shadow to players, so the test can later find
        // the one that plays the note.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val (c, d) = client()
        openClientChat(c)
        rule.onNodeWithContentDescription("Записать голосовое").performClick()
        rule.onNodeWithContentDescription("Остановить запись").performClick()
        // Matched as a substring because the draft label continues after "·" with text the test
        // does not pin.
        rule.waitForText("Голосовое · ", substring = true)
        rule.onNodeWithContentDescription("Отправить сообщение").performClick()
        waitForDescription("Отправлено")
        val voice = api { c.attachments(d.id) }.single().attachment
        assertEquals("VOICE", voice.kind)
        // Uses the URL the server returned for the upload as the data source that the player is
        // expected to open.
        val source = DataSource.toDataSource(voice.url!!)
        // ShadowMediaPlayer needs media info registered for a data source before it can play it;
        // this one lasts 5000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(5_000, 0))
        rule.onNodeWithContentDescription("Воспроизвести").performClick()
        waitForDescription("Остановить")
        // Passes only when some created player is in STARTED state on exactly this source, not
        // merely when the button label has changed.
        rule.waitUntil(5_000) {
            players.any { it.state == ShadowMediaPlayer.State.STARTED && it.dataSource == source }
        }
    }

    @Test fun searchFindsAMessage() {
        val (c, d) = client()
        // Only the second message contains "договор", and with a capital letter, so the search
        // below also checks case-insensitive matching.
        say(c, d, "Счёт за апрель", "Договор подписан")
        openClientChat(c)
        rule.waitForText("Счёт за апрель")
        rule.onNodeWithContentDescription("Поиск").performClick()
        rule.onNode(hasSetTextAction() and hasText("Поиск по сообщениям")).performTextInput("договор")
        rule.onNodeWithContentDescription("Найти").performClick()
        rule.waitForText("Договор подписан")
        // Once the search runs, the message that does not match must no longer be shown.
        assertEquals(0, count("Счёт за апрель"))
    }

    @Test fun infoPanelCountsAttachmentsByKind() {
        val (c, d) = client()
        // Sends four attachment messages: two documents with different MIME types, one voice note
        // and one image.
        listOf("DOCUMENT" to "application/pdf", "DOCUMENT" to "text/plain", "VOICE" to "audio/mp4", "IMAGE" to "image/jpeg")
            .forEach { (kind, mime) ->
                api { c.sendMessage(d.id, SendMessageRequest(kind, attachment = c.uploadMedia(byteArrayOf(1, 2), "f", mime, kind, 900))) }
            }
        // A text-only message is added, which must not be counted among the attachments.
        say(c, d, "Без вложения")
        openClientChat(c)
        rule.onNodeWithContentDescription("Сведения").performClick()
        // A total of 4 shows that the text-only message is not counted.
        rule.waitForText("Вложения (4)")
        rule.onNodeWithText("Вложения (4)").performClick()
        rule.waitForText("Фото (1)")
        // Per-kind totals: two documents and one voice note; the photo count was already confirmed
        // by the wait above.
        assertEquals(listOf(1, 1), listOf(count("Документы (2)"), count("Голосовые (1)")))
    }

    @Test fun managerSeesDeliveredThenReadMarks() {
        val name = uniqueName()
        val (c, d) = client(name)
        // The client writes first so that the dialog appears in the manager's chats list under
        // this name.
        say(c, d, "Вопрос")
        openManagerChat(name)
        send("Ответ менеджера")
        waitForDescription("Отправлено")
        // The result is discarded; the test expects this fetch by the client alone to move the
        // manager's mark to "Доставлено".
        api { c.messagesPage(d.id, 30) }
        waitForDescription("Доставлено")
        // Reading the dialog as the client is then expected to turn the mark into "Прочитано".
        api { c.markDialogRead(d.id) }
        waitForDescription("Прочитано")
    }

    @Test fun managersListOpensADialogBesideIt() {
        val name = uniqueName()
        val (c, d) = client(name)
        say(c, d, "Нужна помощь")
        // A dialog whose last message is a voice note shows what it is, not its raw kind.
        val (v, vd) = client()
        // A second client's dialog ends with a voice attachment and no text.
        api { v.sendMessage(vd.id, SendMessageRequest("VOICE", attachment = v.uploadMedia(byteArrayOf(1, 2), "v", "audio/mp4", "VOICE", 900))) }
        openManagerChat(name)
        // The list stays beside the opened dialog: the preview and the bubble, the row's name, the
        // header's and the sender's.
        rule.onNode(hasSetTextAction() and hasText("Поиск клиента")).assertExists()
        // Both the list's search field and the message field exist at the same time, so the list
        // and the dialog are shown together.
        messageField().assertExists()
        assertEquals(2 to 3, count("Нужна помощь") to count(name))
        rule.waitForText("Голосовое сообщение")
        // The raw kind string must not appear anywhere on the screen.
        assertEquals(0, count("VOICE"))
    }

    @Test fun clientOrdersScreenOpensAnOrder() {
        val name = uniqueName()
        val (c, d) = client(name)
        say(c, d, "Вопрос по заявке")
        // The dialog id in the title makes it unique on the shared backend.
        api { c.createOrder(CreateOrderRequest(c.session.user!!.id, title = "Удалить отзыв ${d.id}")) }
        val other = TestBackend.newClient(uniqueName())
        api { other.createOrder(CreateOrderRequest(other.session.user!!.id, title = "Чужая заявка ${d.id}")) }
        openManagerChat(name)
        rule.onNodeWithContentDescription("Заявки клиента").performClick()
        rule.waitForText("Удалить отзыв ${d.id}")
        assertEquals(0, count("Чужая заявка ${d.id}"))
        rule.onNodeWithText("Удалить отзыв ${d.id}").performClick()
        // Tapping an order row opens its detail screen.
        rule.waitForText("Подробности и история")
    }
}
