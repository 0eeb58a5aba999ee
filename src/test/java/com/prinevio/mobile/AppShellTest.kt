package com.prinevio.mobile

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import com.prinevio.shared.api.ApiClient
import com.prinevio.shared.api.ApiSession
import com.prinevio.shared.api.AppUpdateInfo
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Shell jobs J1–J6, J21, J22 through MainActivity and AppRoot against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val store get() = TestBackend.server.store

    @Before fun setUp() { TestBackend.start(); resetApp() }

    @After fun restoreServer() {
        store.accessTtlSeconds = TestBackend.server.options.accessTtlSeconds
        store.appUpdate = AppUpdateInfo()
    }

    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))
    private fun tap(text: String, scroll: Boolean = true) =
        rule.onNode(hasText(text) and hasClickAction()).apply { if (scroll) performScrollTo() }.performClick()
    private fun stored(): ApiSession? = runBlocking { ApiSession().takeIf { SessionStore(context).restore(it) } }
    private fun unique() = UUID.randomUUID().toString().take(8)

    /** Launched with [api]'s session stored, as after an earlier login; its order list shown. */
    private fun launchSignedIn(api: ApiClient = TestBackend.newClient()) = run {
        TestBackend.signInApp(api)
        launchApp().also { rule.waitForText("Активные", substring = true) }
    }

    private fun openProfile() {
        rule.onNodeWithText("Профиль").performClick()
        rule.waitForText("Оформление")
    }

    @Test fun restoresAStoredSession() {
        val api = TestBackend.newClient("Ирина Восстановленная")
        TestBackend.signInApp(api)
        launchApp()
        rule.waitForText("Активные", substring = true)
    }

    // J1: a stale access token is refreshed at boot; a session whose refresh is refused ends at login, dropped.
    @Test fun bootRefreshesAStaleTokenElseLogsOut() {
        val api = TestBackend.newClient()
        val old = api.session.refreshToken
        api.session.accessToken = "stale.token.x"
        launchSignedIn(api).also {
            rule.waitUntil(5_000) { stored()?.refreshToken.let { it != null && it != old } }
        }.close()
        api.session.refreshToken = old // spent by that refresh: now refused
        TestBackend.signInApp(api)
        launchApp()
        rule.waitForText("Вход в аккаунт")
        rule.waitUntil(5_000) { stored() == null }
    }

    // J2: no stored session: the welcome screen, once; the flag outlives the process.
    @Test fun welcomeIsShownOnlyOnce() {
        launchApp().also {
            rule.waitForText("Добро пожаловать")
            tap("Начать")
            rule.waitForText("Вход в аккаунт")
            rule.waitUntil(5_000) { runBlocking { PrefsStore(context).welcomeSeen() } }
        }.close()
        launchApp()
        rule.waitForText("Вход в аккаунт")
        rule.onNodeWithText("Добро пожаловать").assertDoesNotExist()
    }

    // J3: login by login name; a wrong password shows loginErrorMessage's text for invalid_credentials.
    @Test fun logsInAndShowsAWrongPassword() {
        val api = TestBackend.newClient()
        val login = api.session.user!!.login
        runBlocking { PrefsStore(context).setWelcomeSeen() }
        launchApp()
        rule.waitForText("Вход в аккаунт")
        field("Email или логин").performTextInput(login)
        field("Пароль").performTextInput("wrong-password")
        tap("Войти")
        rule.waitForText("Неверный email/логин или пароль. Проверьте данные и попробуйте снова.")
        field("Пароль").performTextClearance()
        field("Пароль").performTextInput("secret-${login.removePrefix("user")}") // TestBackend.newClient's password
        tap("Войти")
        rule.waitForText("Активные", substring = true)
        rule.waitUntil(5_000) { stored()?.user?.login == login }
    }

    // J4: a business account with its company, site and INN reaches the server.
    @Test fun registersABusinessAccount() {
        val login = "biz${unique()}"
        launchApp()
        rule.waitForText("Добро пожаловать")
        tap("Начать")
        tap("Нет аккаунта? Создать")
        field("Имя").performTextInput("Анна Бизнесова")
        field("Email").performTextInput("$login@example.test")
        field("Логин").performTextInput(login)
        tap("Бизнес")
        field("Название компании").performTextInput("ООО «Проба»")
        field("Сайт компании (необязательно)").performTextInput("proba.example")
        field("ИНН (необязательно)").performTextInput("7700000000")
        field("Пароль").performTextInput("pass1234")
        tap("Создать аккаунт")
        rule.waitForText("Активные", substring = true)
        val user = store.user(login)!!.dto
        assertEquals(listOf("BUSINESS", "ООО «Проба»", "proba.example", "7700000000"),
            listOf(user.clientType, user.companyName, user.siteUrl, user.inn))
    }

    // J5: tokens rotated while in use are saved.
    @Test fun savesRotatedTokens() {
        store.accessTtlSeconds = 30 // under a minute left: the client refreshes before each call
        val api = TestBackend.newClient()
        val old = api.session.refreshToken
        launchSignedIn(api)
        rule.waitUntil(15_000) {
            stored()?.refreshToken.let { it != old && it == AppServices.api.session.refreshToken }
        }
    }

    // J5: the refresh is refused while in use: back to login, stored session dropped.
    @Test fun expiredSessionDropsToLogin() {
        store.accessTtlSeconds = 30
        val api = TestBackend.newClient()
        TestBackend.signInApp(api)
        store.logout(api.session.refreshToken)
        launchApp()
        rule.waitForText("Вход в аккаунт")
        rule.waitUntil(5_000) { stored() == null }
    }

    // J6: logout through the profile's confirm dialog revokes the session on the server and locally.
    @Test fun logsOut() {
        launchSignedIn()
        val refresh = AppServices.api.session.refreshToken
        openProfile()
        tap("Выйти из аккаунта")
        rule.waitForText("Выйти из аккаунта?")
        tap("Выйти", scroll = false)
        rule.waitForText("Вход в аккаунт")
        rule.waitUntil(5_000) { stored() == null }
        val refused = runCatching { runBlocking { TestBackend.client().apply { session.refreshToken = refresh }.refresh() } }
        assertTrue(refused.isFailure)
    }

    // J21: theme and simple mode chosen in the profile are applied at the next launch.
    @Test fun keepsThemeAndSimpleModeAcrossARestart() {
        launchSignedIn().also {
            rule.onNodeWithText("Нужна помощь?").assertDoesNotExist()
            openProfile()
            tap("Светлая")
            tap("Простой режим")
            rule.waitUntil(5_000) { runBlocking { PrefsStore(context).run { theme() != null && isSimpleMode() } } }
        }.close()
        launchApp()
        rule.waitForText("Нужна помощь?")
        openProfile()
        rule.onNodeWithText("Светлая").assertIsSelected()
    }

    // J21: the profile's check: up to date at the app's own code (10), then a newer build opens its link.
    @Test fun profileChecksForUpdates() {
        store.appUpdate = AppUpdateInfo(10, "1.0")
        launchSignedIn()
        openProfile()
        tap("Проверить обновления")
        rule.waitForText("Актуальная версия установлена.")
        store.appUpdate = AppUpdateInfo(11, "1.1", "https://example.test/app.apk", "Быстрее чат")
        tap("Проверить обновления")
        rule.waitForText("Доступно обновление")
        rule.waitForText("Новая версия: 1.1")
        rule.waitForText("Быстрее чат")
        tap("Обновить", scroll = false)
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.test/app.apk", started.action to started.dataString)
    }

    // J22: a newer build in the server's settings is offered at launch, and "Позже" hides it.
    @Test fun offersAnUpdateAtLaunch() {
        store.appUpdate = AppUpdateInfo(11, "1.1", "https://example.test/app.apk")
        launchApp()
        rule.waitForText("Доступно обновление")
        tap("Позже", scroll = false)
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Доступно обновление")).fetchSemanticsNodes().isEmpty() }
        rule.waitForText("Добро пожаловать")
    }
}
