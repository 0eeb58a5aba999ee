/*
 * Builds the profile and settings screen in Compose: a user summary card, account details, a
 * simple-mode switch, a notifications link, a theme picker, version info with a manual update
 * check, support contacts and a logout button with confirmation. ProfileScreen stores no settings
 * of its own; it renders the simpleMode and theme values it is given and reports changes through
 * its callbacks, while user details come from AppServices.api.session. AppUpdateCheckSection keeps
 * its own check state and runs the network request in a coroutine scope tied to the composition.
 * InfoRow, RowDivider and CopyableContactRow are shared row pieces that keep label widths and
 * spacing consistent across the cards.
 */
package com.prinevio.mobile.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.prinevio.mobile.AppServices
import com.prinevio.mobile.BuildConfig
import com.prinevio.mobile.ui.theme.AppCard
import com.prinevio.mobile.ui.theme.AppSwitchRow
import com.prinevio.mobile.ui.theme.ChoiceChipRow
import com.prinevio.mobile.ui.theme.SecondaryButton
import com.prinevio.mobile.ui.theme.appColors
import com.prinevio.mobile.ui.theme.initialsOf
import com.prinevio.mobile.ui.theme.monoCaption
import com.prinevio.mobile.ui.theme.roleLabel
import com.prinevio.mobile.ui.theme.ThemeVariant
import com.prinevio.shared.api.AppUpdateInfo
import com.prinevio.shared.api.isNewerThan
import kotlinx.coroutines.launch

/** Profile and settings screen. */
@Composable
fun ProfileScreen(
    simpleMode: Boolean,
    onSimpleModeChange: (Boolean) -> Unit,
    theme: ThemeVariant,
    onThemeChange: (ThemeVariant) -> Unit,
    onOpenNotifications: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    // The user is nullable, and every field taken from it below has a fallback, so the screen
    // still renders with no signed-in session.
    val user = AppServices.api.session.user
    // Only opens the confirmation dialog; the logout itself happens when the dialog's confirm
    // button is pressed.
    var confirmLogout by remember { mutableStateOf(false) }
    // Keys are ThemeVariant names.
    val themeOptions = remember {
        // The first value of each pair is matched against ThemeVariant.name both when marking the
        // selected chip and when mapping a tap back to a variant, so renaming an enum entry
        // without updating this key breaks both.
        listOf(
            "System" to "Авто",
            "Light" to "Светлая",
            "Dark" to "Тёмная",
            "Navy" to "Тёмно-синяя",
        )
    }

    // The whole screen scrolls as one column, so tall content such as large text in simple mode
    // stays reachable on small displays.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        // Hero
        AppCard(contentPadding = PaddingValues(20.dp)) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .background(appColors.accentContainer, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // initialsOf receives the raw nullable name, so the avatar's handling of a
                    // null or blank name is decided there, not by the fallback used for the name
                    // text below.
                    Text(
                        text = initialsOf(user?.displayName),
                        style = MaterialTheme.typography.headlineMedium,
                        color = appColors.accent,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(14.dp))
                // A null name and a blank name both fall back to "Гость"; for example, a
                // displayName of "   " shows "Гость", not empty space.
                Text(
                    text = user?.displayName?.ifBlank { "Гость" } ?: "Гость",
                    style = MaterialTheme.typography.headlineSmall,
                    color = appColors.textPrimary,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(4.dp))
                // A missing email becomes an empty string rather than a dash, so the hero line
                // stays in place but shows nothing.
                Text(
                    text = user?.email ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    color = appColors.textSecondary,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Surface(
                    shape = CircleShape,
                    color = appColors.accentContainer,
                    border = BorderStroke(1.dp, appColors.accentBorder),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A small success-coloured dot drawn beside the role label inside the
                        // pill.
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(appColors.success, CircleShape),
                        )
                        Spacer(Modifier.width(6.dp))
                        // roleLabel also receives the nullable role, so what a missing role shows
                        // is decided by that helper.
                        Text(
                            text = roleLabel(user?.role),
                            style = MaterialTheme.typography.labelMedium,
                            color = appColors.success,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        Text("Аккаунт", style = MaterialTheme.typography.titleMedium, color = appColors.textPrimary,
            modifier = Modifier.semantics { heading() })
        Spacer(Modifier.height(10.dp))
        AppCard {
            // In the account card, missing or blank values show "—" instead of an empty cell.
            InfoRow("Имя", user?.displayName?.ifBlank { "—" } ?: "—")
            RowDivider()
            InfoRow("Email", user?.email?.ifBlank { "—" } ?: "—")
            // The phone row and the divider above it are added together, so a missing phone leaves
            // no doubled or dangling divider.
            val phone = user?.phone
            if (!phone.isNullOrBlank()) {
                RowDivider()
                InfoRow("Телефон", phone)
            }
            RowDivider()
            // Only the first eight characters of the ID are shown; for example, "a1b2c3d4-e5f6"
            // shows as "a1b2c3d4", and an ID shorter than eight characters is shown whole.
            InfoRow("ID", user?.id?.take(8) ?: "—", mono = true)
        }

        Spacer(Modifier.height(24.dp))
        Text("Настройки", style = MaterialTheme.typography.titleMedium, color = appColors.textPrimary,
            modifier = Modifier.semantics { heading() })
        Spacer(Modifier.height(10.dp))
        AppCard {
            AppSwitchRow(
                title = "Простой режим",
                subtitle = "Крупный текст, меньше полей, подсказки по шагам",
                checked = simpleMode,
                onCheckedChange = onSimpleModeChange,
            )
            RowDivider()
            // The whole row is one touch target that calls onOpenNotifications; the trailing arrow
            // has no description because the row's text already describes the action.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onOpenNotifications)
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Уведомления", style = MaterialTheme.typography.bodyLarge, color = appColors.textPrimary)
                    Text(
                        "Обновления по заявкам и сообщения",
                        style = MaterialTheme.typography.bodySmall,
                        color = appColors.textSecondary,
                    )
                }
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = appColors.textMuted,
                )
            }
        }

        Spacer(Modifier.height(24.dp))
        Text("Оформление", style = MaterialTheme.typography.titleMedium, color = appColors.textPrimary,
            modifier = Modifier.semantics { heading() })
        Spacer(Modifier.height(10.dp))
        AppCard {
            Text("Тема приложения", style = MaterialTheme.typography.bodyLarge, color = appColors.textPrimary)
            Text(
                "«Авто» повторяет светлую или тёмную тему устройства",
                style = MaterialTheme.typography.bodySmall,
                color = appColors.textSecondary,
            )
            Spacer(Modifier.height(12.dp))
            // A tapped key is turned back into a ThemeVariant by name; a key with no matching
            // entry is dropped and onThemeChange is not called.
            ChoiceChipRow(
                options = themeOptions,
                selected = theme.name,
                onSelect = { key ->
                    ThemeVariant.entries.firstOrNull { it.name == key }?.let(onThemeChange)
                },
            )
        }

        Spacer(Modifier.height(24.dp))
        Text("О приложении", style = MaterialTheme.typography.titleMedium, color = appColors.textPrimary,
            modifier = Modifier.semantics { heading() })
        Spacer(Modifier.height(10.dp))
        AppCard {
            InfoRow("Версия", BuildConfig.VERSION_NAME)
            RowDivider()
            // VERSION_CODE is the same integer that AppUpdateCheckSection compares against when
            // deciding whether an update is newer.
            InfoRow("Сборка", BuildConfig.VERSION_CODE.toString())
            RowDivider()
            AppUpdateCheckSection()
        }

        Spacer(Modifier.height(24.dp))
        Text("Контакты", style = MaterialTheme.typography.titleMedium, color = appColors.textPrimary,
            modifier = Modifier.semantics { heading() })
        Spacer(Modifier.height(10.dp))
        AppCard {
            Text(
                "Нажмите на значение, чтобы скопировать. Стрелка откроет звонок или письмо.",
                style = MaterialTheme.typography.bodyMedium,
                color = appColors.textSecondary,
            )
            Spacer(Modifier.height(12.dp))
            // The phone number is shown formatted for reading, while the dial intent uses the same
            // number with digits only.
            CopyableContactRow(
                label = "Телефон",
                value = "+7 (900) 000-00-00",
                onClick = {
                    runCatching {
                        // A failure to start the activity, for example when no app handles the
                        // intent, is caught so the tap does nothing instead of crashing.
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+79000000000")))
                    }
                },
            )
            RowDivider()
            CopyableContactRow(
                label = "Почта",
                value = "support@company.example",
                onClick = {
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@company.example")))
                    }
                },
            )
        }

        Spacer(Modifier.height(28.dp))
        // Marked destructive for styling, but it only sets confirmLogout, so nothing is cleared
        // until the dialog is confirmed.
        SecondaryButton(text = "Выйти из аккаунта", onClick = { confirmLogout = true }, destructive = true)
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Вы всегда сможете войти снова.",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodySmall,
            color = appColors.textMuted,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
    }

    // The dialog is composed outside the scrolling Column, so it appears over the screen
    // regardless of scroll position.
    if (confirmLogout) {
        // Tapping outside, Back and "Отмена" all just clear the flag; only "Выйти" also calls
        // onLogout, after the flag is cleared so the dialog closes first.
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(onClick = { confirmLogout = false; onLogout() }) {
                    Text("Выйти")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) { Text("Отмена") }
            },
            title = { Text("Выйти из аккаунта?") },
            text = { Text("Локальные данные сессии будут сброшены.") },
            containerColor = appColors.surfaceHigh,
        )
    }

}

/**
 * Checking doubles as the in-flight guard and drives the button's label and spinner; the other
 * values pick the colour of the result message.
 */
private enum class UpdateCheckStatus { Idle, Checking, UpToDate, Found, NoLink, Error }

/**
 * Manual check for a newer app build. An update with a download link is
 * shown in [AppUpdateDialog]; other outcomes are reported as a message.
 */
@Composable
internal fun AppUpdateCheckSection() {
    // The scope is cancelled when this section leaves the composition, so a check still running
    // when the user leaves the screen is cancelled with it.
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf(UpdateCheckStatus.Idle) }
    var message by remember { mutableStateOf<String?>(null) }
    var foundUpdate by remember { mutableStateOf<AppUpdateInfo?>(null) }

    fun checkForUpdates() {
        // Ignores taps while a request is in flight, so rapid taps start at most one check.
        if (status == UpdateCheckStatus.Checking) return
        // Earlier results are cleared before the new request, so a stale message or dialog is not
        // shown while the new check runs.
        foundUpdate = null
        message = null
        status = UpdateCheckStatus.Checking
        scope.launch {
            // The outcome depends on two tests: a newer build with a non-blank updateUrl opens the
            // dialog, a newer build without one reports NoLink, and anything not newer reports
            // UpToDate. For example, if isNewerThan(VERSION_CODE) is true but updateUrl is "", the
            // NoLink message is shown.
            runCatching { AppServices.api.appUpdate() }
                .onSuccess { info ->
                    if (info.isNewerThan(BuildConfig.VERSION_CODE) && !info.updateUrl.isNullOrBlank()) {
                        foundUpdate = info
                        status = UpdateCheckStatus.Found
                    } else if (info.isNewerThan(BuildConfig.VERSION_CODE)) {
                        message = "Обновление найдено, но ссылка на APK не настроена."
                        status = UpdateCheckStatus.NoLink
                    } else {
                        message = "Актуальная версия установлена."
                        status = UpdateCheckStatus.UpToDate
                    }
                }
                .onFailure {
                    // Any exception from the request ends in this single Error message, whatever
                    // its cause.
                    message = "Не удалось проверить обновления. Проверьте соединение и попробуйте снова."
                    status = UpdateCheckStatus.Error
                }
        }
    }

    SecondaryButton(
        text = when (status) {
            UpdateCheckStatus.Checking -> "Проверяем..."
            else -> "Проверить обновления"
        },
        onClick = ::checkForUpdates,
        loading = status == UpdateCheckStatus.Checking,
    )
    // The message is hidden while an update is found, since the dialog carries that result
    // instead.
    message?.takeIf { status != UpdateCheckStatus.Found }?.let { text ->
        Spacer(Modifier.height(8.dp))
        // The polite live region lets accessibility services announce the result when it appears,
        // without the user having to move focus to it.
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { liveRegion = LiveRegionMode.Polite },
            style = MaterialTheme.typography.bodySmall,
            color = when (status) {
                UpdateCheckStatus.UpToDate -> appColors.success
                UpdateCheckStatus.Error -> appColors.danger
                else -> appColors.textSecondary
            },
            textAlign = TextAlign.Center,
        )
    }
    // The dialog stays up as long as foundUpdate is set; dismissing it returns the section to Idle
    // with no message, ready for another check.
    foundUpdate?.let { info ->
        AppUpdateDialog(
            info = info,
            onDismiss = { foundUpdate = null; status = UpdateCheckStatus.Idle; message = null },
        )
    }
}

/**
 * Splits each contact into two touch targets: tapping the label and value copies the value, while
 * the arrow button runs the caller's onClick, for example to dial or write an email.
 */
@Composable
private fun CopyableContactRow(label: String, value: String, onClick: () -> Unit) {
    val context = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(onClickLabel = "Скопировать $label") {
                    // If the clipboard service is unavailable, the tap does nothing and no toast
                    // is shown.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    if (clipboard != null) {
                        // The row label is used as the clip's description, and the value is copied
                        // exactly as displayed.
                        clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
                        Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
                    }
                }
                .semantics { contentDescription = "$label: $value. Скопировать $label" }
                .padding(vertical = 12.dp),
        ) {
            Text(label, style = MaterialTheme.typography.bodySmall, color = appColors.textMuted)
            Spacer(Modifier.height(2.dp))
            Text(value, style = MaterialTheme.typography.bodyLarge, color = appColors.textPrimary)
        }
        IconButton(onClick = onClick, modifier = Modifier.semantics { contentDescription = "Открыть $label" }) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = appColors.textSecondary,
            )
        }
    }
}

/**
 * Shows a label and a value side by side; the label column has a fixed 104 dp width so values line
 * up across rows in the same card, and the value takes the remaining width and wraps if it is
 * long.
 */
@Composable
internal fun InfoRow(label: String, value: String, mono: Boolean = false) {
    Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
        Text(
            text = label,
            modifier = Modifier.width(104.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = appColors.textMuted,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            style = if (mono) monoCaption else MaterialTheme.typography.bodyMedium,
            color = appColors.textPrimary,
        )
    }
}

/**
 * A themed divider with 12 dp of space above and below, used between rows inside the cards on this
 * screen.
 */
@Composable
internal fun RowDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 12.dp),
        color = appColors.border,
    )
}
