package com.prinevio.mobile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() { TestBackend.start(); resetApp() }

    @Test fun restoresAStoredSession() {
        val api = TestBackend.newClient("Ирина Восстановленная")
        TestBackend.signInApp(api)
        launchApp()
        rule.waitForText("Активные", substring = true)
    }
}
