/*
 * Shows a prompt whose wording follows a shared Boolean state; Content can only be called inside a
 * Row's scope.
 */
package com.prinevio.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.prinevio.mobile.ui.theme.appColors

internal class LoginModeToggleLabel(private val modeRegister: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        Text(text = when {
            // Reading value here recomposes the text when the flag flips: true offers sign-in,
            // false offers registration.
            modeRegister.value -> "Уже есть аккаунт? Войти"
            else -> "Нет аккаунта? Зарегистрироваться"
        }, color = appColors.accent, style = MaterialTheme.typography.labelLarge)
    }
}
