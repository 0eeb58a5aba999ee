/*
 * Checks push notifications end to end, from the permission request and device-token sync to
 * posted notifications and where tapping them leads. Each test either stores a session before
 * launch or logs in through the UI. It then reads the backend's push-token and settings records,
 * the shadow NotificationManager's list and the PushNavigation flags. Pushes are delivered by
 * starting AppMessagingService with a messaging-event intent, and their tap intents go back to
 * MainActivity, either at launch or through onNewIntent. The permission dialog is answered by
 * catching the activity's for-result intent and replying with a built result.
 */
package com.prinevio.mobile.push

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.prinevio.mobile.MainActivity
import com.prinevio.mobile.PrefsStore
import com.prinevio.mobile.TestBackend
import com.prinevio.mobile.launchApp
import com.prinevio.mobile.resetApp
import com.prinevio.mobile.waitForText
import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.CreateOrderRequest
import com.prinevio.shared.api.NotificationSettingsDto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Push jobs J19, J20 through MainActivity, the messaging service and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class PushTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val store get() = TestBackend.server.store
    /**
     * Read again on every access, so two reads taken before and after a push differ by what was
     * posted in between.
     */
    private val posted: List<Notification> get() =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun setUp() {
        TestBackend.start(); resetApp()
        // PushNavigation's values live for the whole process, so a pending target or unread flag
        // left by an earlier test would steer this one's launch.
        PushNavigation.pendingOrderId.value = null
        PushNavigation.pendingDialogId.value = null
        PushNavigation.pendingChat.value = false
        PushNavigation.hasNewChatMessage.value = false
    }

    /**
     * Changes only the granted state on the application shadow; no open dialog is answered by
     * this.
     */
    private fun grant() = shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    private fun tap(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    /**
     * Targets the toggleable node, so assertIsOn and assertIsOff read the switch state rather than
     * a plain label.
     */
    private fun switch(title: String) = rule.onNode(hasText(title) and isToggleable())
    private fun launchAs(c: ApiClient, intent: Intent? = null): ActivityScenario<MainActivity> {
        // Stores the session and the welcome flag first, so the app starts signed in with the
        // welcome screen skipped.
        TestBackend.signInApp(c)
        return launchApp(intent)
    }

    /** The user answers the system's POST_NOTIFICATIONS dialog the app opened. */
    private fun answer(s: ActivityScenario<MainActivity>, granted: Boolean) {
        var request: Intent? = null
        // Polls up to 5 s for the activity's started-for-result intent, which is how the
        // permission request shows up under Robolectric; that intent is reused as the key of the
        // reply.
        rule.waitUntil(5_000) { s.onActivity { request = shadowOf(it).nextStartedActivityForResult?.intent }; request != null }
        val asked = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(asked.toList(), request!!.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.toList())
        // A grant also updates the shadow state, so later permission checks agree with the reply;
        // a denial leaves the state unchanged.
        if (granted) grant()
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Names and results are parallel one-element arrays, so the single result belongs to
        // POST_NOTIFICATIONS.
        s.onActivity { a ->
            shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
        }
    }

    /**
     * The PendingIntent's saved intent, that is, what tapping the notification would start.
     */
    private val Notification.tapIntent: Intent get() = shadowOf(contentIntent).savedIntent

    /** Delivers a message as the FCM stand-in does; returns the notification it posted. */
    private fun push(vararg data: Pair<String, String>): Notification {
        // Snapshot taken before delivery; the new notification is then found as the difference.
        val before = posted
        // FCM's incoming-message action, aimed explicitly at AppMessagingService; each pair
        // becomes a string extra, like a data-payload key.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setClass(context, AppMessagingService::class.java)
        data.forEach { (k, v) -> intent.putExtra(k, v) }
        Robolectric.buildService(AppMessagingService::class.java, intent).create().startCommand(0, 1)
        // The wait allows for posting that finishes after startCommand returns.
        rule.waitUntil(5_000) { posted.size == before.size + 1 }
        // single() fails on zero or several new notifications, and each one must use
        // PushManager.CHANNEL_ID.
        return (posted - before.toSet()).single().also { assertEquals(PushManager.CHANNEL_ID, it.channelId) }
    }

    /**
     * Delivers the intent to the activity that is already running, as a tap while the app is open
     * would.
     */
    private fun newIntent(s: ActivityScenario<MainActivity>, intent: Intent) =
        s.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }

    private fun logIn(c: ApiClient) {
        val login = c.session.user!!.login
        rule.waitForText("Вход в аккаунт")
        // The field may hold the last signed-in login.
        rule.onNode(hasSetTextAction() and hasText("Email или логин")).performTextReplacement(login)
        // Matches newClient's password: for login user1a2b3c4d it is secret-1a2b3c4d.
        rule.onNode(hasSetTextAction() and hasText("Пароль")).performTextInput("secret-${login.removePrefix("user")}")
        tap("Войти")
        rule.waitForText("Активные", substring = true)
    }

    // J20: after a login with notifications allowed, the device token is registered for that user
    // and kept as the synced one.
    @Test fun tokenReachesTheServerAfterLogin() {
        val c = TestBackend.newClient()
        // The welcome flag is set first so launch goes straight to login, and the grant is given
        // first so no dialog is needed.
        runBlocking { PrefsStore(context).setWelcomeSeen() }
        grant()
        launchApp()
        logIn(c)
        val uid = c.session.user!!.id
        rule.waitUntil(10_000) { store.pushTokens(uid).isNotEmpty() }
        // The map goes from token to platform; single() requires exactly one token for this user.
        val (token, platform) = store.pushTokens(uid).entries.single()
        assertEquals("ANDROID", platform)
        // The token the app keeps as synced must equal the one the server received.
        rule.waitUntil(5_000) { runBlocking { PrefsStore(context).pushToken() } == token }
    }

    // J20: the device token follows the signed-in user: after A logs out and B logs in, it is
    // registered for B and no longer for A.
    @Test fun tokenMovesToTheNextUserAfterLogout() {
        val a = TestBackend.newClient()
        val b = TestBackend.newClient()
        runBlocking { PrefsStore(context).setWelcomeSeen() }
        grant()
        launchApp()
        logIn(a)
        rule.waitUntil(10_000) { store.pushTokens(a.session.user!!.id).isNotEmpty() }
        // A's only token; the same device token is expected later under B.
        val token = store.pushTokens(a.session.user!!.id).keys.single()
        rule.onNodeWithText("Профиль").performClick()
        tap("Выйти из аккаунта")
        rule.waitForText("Выйти из аккаунта?")
        // The dialog's confirm button, clicked without scrolling.
        rule.onNode(hasText("Выйти") and hasClickAction()).performClick()
        logIn(b)
        // Compared to setOf(token), not merely checked as non-empty, so an extra token under B
        // fails the wait.
        rule.waitUntil(10_000) { store.pushTokens(b.session.user!!.id).keys == setOf(token) }
        // Logout must also unregister the token from A.
        assertEquals(emptyMap<String, String>(), store.pushTokens(a.session.user!!.id))
    }

    // J20: without the grant the app asks once; the grant syncs the token; the next launch, the
    // grant since revoked, does not ask again.
    @Test fun asksForThePermissionOnceAndSyncsOnGrant() {
        val c = TestBackend.newClient()
        launchAs(c).also { s ->
            rule.waitForText("Активные", substring = true)
            // Nothing is registered while the permission request is still unanswered.
            assertEquals(emptyMap<String, String>(), store.pushTokens(c.session.user!!.id))
            answer(s, granted = true)
            rule.waitUntil(10_000) { store.pushTokens(c.session.user!!.id).isNotEmpty() }
        }.close()
        // Revoked between launches, so the assert below shows that the second launch does not ask
        // again even without the grant.
        shadowOf(context as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launchAs(c).also { s ->
            rule.waitForText("Активные", substring = true)
            // Idles first so any request made at startup would already be visible to the null
            // check.
            rule.waitForIdle()
            s.onActivity { assertNull(shadowOf(it).nextStartedActivityForResult) }
        }
    }

    // J19: refused at login, the screen's banner asks again and its grant syncs the token; from the
    // bell the settings are saved and shown again from the profile row; updates off saves
    // detailed = false too.
    @Test fun settingsAreSavedAndReadBack() {
        val c = TestBackend.newClient()
        val uid = c.session.user!!.id
        val s = launchAs(c)
        rule.waitForText("Активные", substring = true)
        // Refused at first launch, so the notifications screen shows its system-off banner.
        answer(s, granted = false)
        rule.onNodeWithContentDescription("Уведомления").performClick()
        rule.waitForText("Push-уведомления подключены.")
        rule.waitForText("Уведомления выключены в системе")
        tap("Разрешить уведомления")
        answer(s, granted = true)
        // The banner must disappear once the grant arrives through the second request.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Уведомления выключены в системе")).fetchSemanticsNodes().isEmpty() }
        rule.waitUntil(10_000) { store.pushTokens(uid).isNotEmpty() }

        // Details start off; switching them on must reach the server as
        // NotificationSettingsDto(true, true).
        switch("Показывать детали").assertIsOff().performClick()
        rule.waitUntil(5_000) { store.notificationSettings(uid) == NotificationSettingsDto(true, true) }
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onNodeWithText("Профиль").performClick()
        tap("Обновления по заявкам и сообщения")
        // assertIsOn throws until the saved value is shown, so runCatching turns it into a poll.
        rule.waitUntil(5_000) { runCatching { switch("Показывать детали").assertIsOn() }.isSuccess }
        // Turning updates off must save (false, false) and show details off as well.
        switch("Обновления по заявкам").assertIsOn().performClick()
        rule.waitUntil(5_000) { store.notificationSettings(uid) == NotificationSettingsDto(false, false) }
        switch("Показывать детали").assertIsOff()
    }

    // J20: an order push posts a notification only; a chat push also raises the unread flag that
    // draws the chat tab's badge (NavigationBarItem hides the icon, badge included, from
    // semantics), and the chat tab clears it.
    @Test fun chatPushRaisesTheBadgeAndPostsANotification() {
        launchAs(TestBackend.newClient())
        rule.waitForText("Активные", substring = true)
        // The order push's tap intent carries its order_id and leaves the chat flag down.
        assertEquals("o1", push("order_id" to "o1", "title" to "Заявка обновлена").tapIntent.getStringExtra("order_id"))
        assertFalse(PushNavigation.hasNewChatMessage.value)
        val chat = push("dialog_id" to "d1", "title" to "Менеджер", "body" to "Готово")
        assertEquals("d1", chat.tapIntent.getStringExtra("dialog_id"))
        // The body value becomes the notification's text.
        assertEquals("Готово", chat.extras.getString(Notification.EXTRA_TEXT))
        // The badge is not in semantics, so the flag behind it is checked directly.
        assertTrue(PushNavigation.hasNewChatMessage.value)
        rule.onNodeWithText("Чат").performClick()
        rule.waitForText("Чат с менеджером")
        // Opening the chat tab must clear the flag.
        rule.waitUntil(5_000) { !PushNavigation.hasNewChatMessage.value }
    }

    // J20: a tapped notification opens its order or the chat, at launch and while the app is open.
    @Test fun tappedNotificationOpensItsOrderOrTheChat() {
        val c = TestBackend.newClient()
        // Created through the API so the order and dialog exist before any tap intent points at
        // them.
        val order = runBlocking { c.createOrder(CreateOrderRequest(c.session.user!!.id, "Заявка из уведомления", consentAccepted = true)) }
        val dialog = runBlocking { c.myDialog() }
        // The intents are built before any activity runs; each carries only its order or dialog
        // id.
        val toOrder = push("order_id" to order.id).tapIntent
        val toChat = push("dialog_id" to dialog.id).tapIntent

        // A cold start with the order intent, then the chat intent while running; the next block
        // reverses the two.
        launchAs(c, toOrder).also { s ->
            rule.waitForText("Подробности и история")
            rule.waitForText("Заявка из уведомления")
            newIntent(s, toChat)
            rule.waitForText("Чат с менеджером")
        }.close()
        launchAs(c, toChat).also { s ->
            rule.waitForText("Чат с менеджером")
            newIntent(s, toOrder)
            rule.waitForText("Подробности и история")
        }.close()
        // A manager's tap opens that client's dialog itself.
        launchAs(TestBackend.manager(), toChat)
        // For the manager the same dialog intent opens that client's dialog, which is recognised
        // by the client's display name.
        rule.waitForText(c.session.user!!.displayName, substring = true)
        rule.waitForText("на связи")
    }
}
