/*
 * Drives the order screens of MainActivity under Robolectric: list tabs, detail and history,
 * editing, cancelling, the creation forms, draft persistence, the document size limit and
 * dictation. Most tests seed orders through ApiClient as a client or the manager, then reach the
 * screen with launchAs, openOrder or openForm, each of which returns only after its screen's
 * marker text appears. Effects started by composition run on a StandardTestDispatcher, and
 * composeDispatcherRule wraps the Compose rule because it has the lower order. The tall qualifier
 * keeps whole forms on screen, so no test scrolls.
 */
package com.prinevio.mobile.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prinevio.mobile.MainActivity
import com.prinevio.mobile.PrefsStore
import com.prinevio.mobile.TestBackend
import com.prinevio.mobile.composeDispatcherRule
import com.prinevio.mobile.launchApp
import com.prinevio.mobile.resetApp
import com.prinevio.mobile.waitForText
import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.CreateOrderRequest
import com.prinevio.shared.api.OrderDto
import com.prinevio.shared.api.UpdateOrderDetailsRequest
import com.prinevio.shared.api.UpdateOrderStageRequest
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File

/** Orders jobs J7–J16 through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp") // every form fits: performScrollTo spins on the test dispatcher
class OrdersTest {
    // With the default rule, rememberCoroutineScope coroutines resume off the main thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    /**
     * Order 0 makes this the outer rule: it is applied before the Compose rule starts and released
     * after it finishes.
     */
    @get:Rule(order = 0) val ui = composeDispatcherRule()

    /**
     * A getter, so the application context is fetched again on each use.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Each test starts from TestBackend.start() followed by resetApp(), as in the chat tests.
     */
    @Before fun setUp() { TestBackend.start(); resetApp() }

    private fun <T> api(block: suspend () -> T): T = runBlocking { block() }
    /**
     * Creates an order with a fixed description and consent accepted; only the title distinguishes
     * orders, so tests look them up by title.
     */
    private fun order(c: ApiClient, title: String): OrderDto =
        api { c.createOrder(CreateOrderRequest(c.session.user!!.id, title, "Описание", consentAccepted = true)) }
    /**
     * Matches an input by its whole label text, so labels ending in " *" must be given in full.
     */
    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Requiring a click action skips plain labels with the same text; onNode fails if more than
     * one clickable node matches.
     */
    private fun tap(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    /** The app signed in as [c], on its order list. */
    private fun launchAs(c: ApiClient): ActivityScenario<MainActivity> {
        TestBackend.signInApp(c)
        // Matched as a substring because the tab label also carries a count.
        return launchApp().also { rule.waitForText("Активные", substring = true) }
    }

    private fun openOrder(c: ApiClient, title: String) {
        launchAs(c)
        rule.waitForText(title)
        tap(title)
        // The detail screen is recognised by its "Подробности и история" text.
        rule.waitForText("Подробности и история")
    }

    /** From the list's catalog entry to the form of [service]. */
    private fun openForm(service: String, heading: String) {
        rule.waitForText("Создать заявку")
        tap("Создать заявку")
        rule.waitForText("Выберите направление")
        tap(service)
        // openForm assumes the order list is showing, since it starts from its "Создать заявку"
        // entry.
        rule.waitForText(heading)
    }

    /** On the new order's detail, which shows [title] and [texts]. */
    private fun landedOn(title: String, vararg texts: String) {
        rule.waitForText("Подробности и история")
        rule.waitForText(title)
        // Waits for each text in turn; any that never appears fails the test on timeout.
        texts.forEach { rule.waitForText(it) }
    }

    // J7: active and archive tabs with their counts; a tap opens the order.
    @Test fun listShowsBothTabsAndOpensAnOrder() {
        val c = TestBackend.newClient()
        order(c, "Первая заявка")
        order(c, "Вторая заявка")
        // Cancelling the third order leaves two active orders and one archived order.
        api { c.cancelOrder(order(c, "Отменённая заявка").id) }
        launchAs(c)
        // The heading counts only active orders.
        rule.waitForText("2 заявки")
        // hasText matches a node whose merged texts include each string, so combining the label
        // with "2" ties the tab to its count.
        rule.onNode(hasText("Активные") and hasText("2")).assertExists()
        rule.onNode(hasText("Архив") and hasText("1")).assertExists()
        // The cancelled order must not show on the active tab.
        rule.onNodeWithText("Отменённая заявка").assertDoesNotExist()
        tap("Архив")
        rule.waitForText("1 в архиве")
        rule.waitForText("Отменённая заявка")
        rule.onNodeWithText("Первая заявка").assertDoesNotExist()
        tap("Активные")
        tap("Вторая заявка")
        landedOn("Вторая заявка", "Этапы")
    }

    // J8, J9: stages with the manager's comment and the client's action; the preview holds the
    // three latest events, the full history all of them.
    @Test fun detailShowsStagesAndHistoryShowsAllEvents() {
        val c = TestBackend.newClient()
        val o = order(c, "Заявка с этапами")
        val m = TestBackend.manager()
        api {
            // Three stage updates follow creation; in ApiClientTest the positional true plus a
            // text set WAITING_CLIENT and clientActionText.
            m.updateOrderStage(o.id, UpdateOrderStageRequest("ANALYSIS"))
            m.updateOrderStage(o.id, UpdateOrderStageRequest("REQUESTS", "Письма отправлены"))
            m.updateOrderStage(o.id, UpdateOrderStageRequest("RESULT", null, true, "Подтвердите удаление"))
        }
        openOrder(c, "Заявка с этапами")
        // Checks the stage names, the manager's comment, the client's action with its chat button,
        // and the latest events in the preview.
        listOf("Заявка принята", "Анализ", "Обращения", "Результат", "Письма отправлены", "Подтвердите удаление",
            "Написать в чат", "Этап: Результат", "Этап: Анализ").forEach { rule.waitForText(it) }
        // "Создана" is the oldest of at least four events, so the preview of the three latest
        // leaves it out.
        rule.onNodeWithText("Создана").assertDoesNotExist()
        tap("Вся история")
        rule.waitForText("Все события и изменения")
        // The full history includes the creation event.
        rule.waitForText("Создана")
    }

    // J8: a manager sees the client block, and "Написать клиенту" opens that client's dialog.
    @Test fun managerSeesTheClientAndWritesToThem() {
        val c = TestBackend.newClient("Клиент Менеджера")
        order(c, "Заявка для менеджера")
        openOrder(TestBackend.manager(), "Заявка для менеджера")
        rule.waitForText("Клиент Менеджера")
        tap("Написать клиенту")
        rule.waitForText("Начните диалог")
        // The order screen's button is gone, which shows that the app moved on to the dialog.
        rule.onNodeWithText("Написать клиенту").assertDoesNotExist()
    }

    // J10: a saved edit reaches the order; an edit of an order changed meanwhile shows order_changed's text.
    @Test fun editsDetailsAndReportsAStaleEdit() {
        val c = TestBackend.newClient()
        val o = order(c, "Старый заголовок")
        openOrder(c, "Старый заголовок")
        tap("Редактировать")
        rule.waitForText("Сохранить изменения")
        // performTextInput appends to the field, so the old title is cleared first.
        field("Заголовок заявки *").performTextClearance()
        field("Заголовок заявки *").performTextInput("Новый заголовок")
        tap("Сохранить изменения")
        // The history records the saved change as old → new.
        rule.waitForText("Название: Старый заголовок → Новый заголовок")
        tap("Редактировать")
        rule.waitForText("Сохранить изменения")
        // A second edit through the API with the order's current updatedAt makes the form that is
        // still open stale.
        api { c.updateOrderDetails(o.id, UpdateOrderDetailsRequest(c.orderDetail(o.id).order.updatedAt, "Чужая правка")) }
        tap("Сохранить изменения")
        // The server refuses the stale save with order_changed, and the app shows this text for
        // it.
        rule.waitForText("Данные устарели: заявку изменили. Вернитесь назад, обновите её и попробуйте снова.")
        // The other edit stays in place; the stale save changed nothing.
        assertEquals("Чужая правка", api { c.orderDetail(o.id).order.title })
    }

    // J11: cancel only after the confirm dialog.
    @Test fun cancelsAfterConfirming() {
        val c = TestBackend.newClient()
        val o = order(c, "Отменяемая")
        openOrder(c, "Отменяемая")
        tap("Отменить заявку")
        rule.waitForText("Отменить заявку?")
        // The button on the screen and the dialog's confirm share this text, so the match is
        // limited to the dialog.
        rule.onNode(hasText("Отменить заявку") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForText("Заявка отменена.")
        rule.onNodeWithText("Отменить заявку").assertDoesNotExist()
        // The server state, not only the screen, must show the cancellation.
        assertEquals("CANCELED", api { c.orderDetail(o.id).order.status })
    }

    // J12, J13: the removal wizard's three steps send the order and open it; back leads to the list.
    @Test fun removalWizardCreatesAndOpensTheOrder() {
        val scenario = launchAs(TestBackend.newClient())
        openForm("Удаление информации", "Шаг 1 из 3")
        field("Ссылки на материалы").performTextInput("https://example.com/a")
        tap("Продолжить")
        rule.waitForText("Шаг 2 из 3")
        field("Что нужно удалить").performTextInput("Удалить статью")
        tap("Продолжить")
        rule.waitForText("Шаг 3 из 3")
        tap("Я принимаю условия обработки персональных данных.")
        tap("Отправить заявку")
        // The detail screen shows the new order's title, its first stage and the link entered in
        // step 1.
        landedOn("Удалить статью", "Анализ", "https://example.com/a")
        // Back from the new order must lead to the list "Мои заявки", not to the wizard.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("Мои заявки")
    }

    // J14: a consultation request opens the new order.
    @Test fun consultationCreatesAndOpensTheOrder() {
        launchAs(TestBackend.newClient())
        openForm("Безопасность", "Что случилось?")
        field("Что случилось?").performTextInput("Взломали почту")
        tap("Я принимаю условия обработки персональных данных")
        tap("Отправить заявку")
        // The consultation's title is built from the chosen service.
        landedOn("Консультация: Безопасность", "Безопасность", "Рекомендации", "Взломали почту")
    }

    // J15: the catalog's call-back form opens the new order.
    @Test fun callbackCreatesAndOpensTheOrder() {
        launchAs(TestBackend.newClient())
        openForm("Позвоните мне", "Жду звонка")
        field("Телефон").performTextInput("+7 900 123-45-67")
        tap("Я принимаю условия обработки персональных данных")
        tap("Жду звонка")
        // The phone number entered in the form is repeated on the order.
        landedOn("Позвоните мне", "Звонок", "Телефон: +7 900 123-45-67")
    }

    // J13: the removal draft outlives the app.
    @Test fun keepsTheRemovalDraftAcrossARestart() {
        launchAs(TestBackend.newClient()).also {
            openForm("Удаление информации", "Шаг 1 из 3")
            field("Ссылки на материалы").performTextInput("https://example.com/keep")
            // Waits until PrefsStore holds the draft, so closing the activity cannot race the
            // save.
            rule.waitUntil(5_000) { runBlocking { PrefsStore(context).removalDraft() }?.contains("example.com/keep") == true }
        }.close()
        // A fresh launch after the activity was closed.
        launchApp()
        openForm("Удаление информации", "Шаг 1 из 3")
        // The form reopens with the saved link filled in.
        rule.waitForText("https://example.com/keep")
    }

    // J13: a document over 20 MB is refused; a small one is attached.
    @Test fun refusesAnOversizedDocument() {
        val scenario = launchAs(TestBackend.newClient())
        openForm("Удаление информации", "Шаг 1 из 3")
        // Taps attach, writes a temporary file of the given size, and returns it as the picker's
        // OK result.
        fun pick(bytes: Int) {
            tap("Приложить документ")
            // The file is removed when the JVM exits.
            val file = File.createTempFile("doc", ".pdf").apply { writeBytes(ByteArray(bytes)); deleteOnExit() }
            scenario.onActivity { a ->
                val started = shadowOf(a).nextStartedActivityForResult
                shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
        }
        // One byte over 20 × 1024 × 1024, that is 20,971,521 bytes, so the limit is tested at its
        // boundary.
        pick(20 * 1024 * 1024 + 1)
        rule.waitForText("Файл слишком большой (не больше 20 МБ).")
        // The refused file must not be listed.
        rule.onNodeWithText("Документ 1").assertDoesNotExist()
        pick(2048)
        // The small file becomes "Документ 1", so the refused pick took no slot in the numbering.
        rule.waitForText("Документ 1")
    }

    // J16: dictated speech is appended to what the field holds.
    @Test fun appendsDictatedText() {
        launchAs(TestBackend.newClient())
        openForm("Безопасность", "Надиктовать")
        field("Что случилось?").performTextInput("Взломали почту")
        // Granted after the field is filled but before the tap, so dictation starts without a
        // permission request.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap("Надиктовать")
        rule.waitForText("Говорите…")
        // Builds the recognizer results the way SpeechRecognizer delivers them, with one candidate
        // phrase.
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("и телефон")) }
        // Delivers the results to the recognizer the app created most recently.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        // The phrase is appended after the existing text with a space between them, not put in its
        // place.
        rule.waitForText("Взломали почту и телефон")
    }
}
