/*
 * A Compose screen that loads the user's notification settings from the API, shows them as two
 * switches that write back to the server, and reports whether system notification permission and
 * push delivery are available. On first composition a LaunchedEffect fills the switch state from
 * the server. Each toggle changes local state at once and then calls save, which adopts the values
 * the server returns or reloads them after a failure. Permission state is re-read on resume and
 * after the permission dialog. PushManager.syncToken runs after a grant, after a save that leaves
 * notifications enabled, and from the connection-check button.
 */
package com.prinevio.mobile.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.prinevio.mobile.AppServices
import com.prinevio.mobile.PrefsStore
import com.prinevio.mobile.push.PushManager
import com.prinevio.mobile.ui.theme.AppCard
import com.prinevio.mobile.ui.theme.AppSwitchRow
import com.prinevio.mobile.ui.theme.ErrorBanner
import com.prinevio.mobile.ui.theme.PrimaryButton
import com.prinevio.mobile.ui.theme.SecondaryButton
import com.prinevio.mobile.ui.theme.appColors
import kotlinx.coroutines.launch

@Composable
fun NotificationsScreen() {
    val context = LocalContext.current
    val client = AppServices.api
    val scope = rememberCoroutineScope()
    // Built once while the screen stays in composition, from the application context rather than
    // the screen's own context, and passed to every syncToken call.
    val store = remember { PrefsStore(context.applicationContext) }

    // These defaults are what the switches show until the first fetch succeeds, and they stay if
    // it fails.
    var enabled by remember { mutableStateOf(true) }
    var detailed by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }

    var error by remember { mutableStateOf<String?>(null) }
    // Read once here; kept current by the ON_RESUME effect below and by the permission launcher
    // callback.
    var hasPermission by remember { mutableStateOf(PushManager.hasPermission(context)) }
    // Re-read on each return to the screen, e.g. from the system settings the banner opens.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { hasPermission = PushManager.hasPermission(context) }
    // Checked here, again after the settings load, and again when the "check connection" button is
    // pressed.
    var firebaseReady by remember { mutableStateOf(PushManager.isConfigured(context)) }

    // The callback re-reads the real permission instead of trusting the dialog result, but the
    // token is synced only when the result is a grant.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            hasPermission = PushManager.hasPermission(context)
            if (granted) scope.launch { PushManager.syncToken(context, store) }
        }
    )

    // Keyed on Unit, so it runs once per entry into composition. On failure only the error text is
    // set, so the switches keep enabled = true and detailed = false.
    LaunchedEffect(Unit) {
        loading = true
        runCatching { client.notificationSettings() }
            .onSuccess {
                enabled = it.enabled
                detailed = it.detailed
            }
            .onFailure { error = "Не удалось загрузить настройки. Проверьте подключение." }
        loading = false
        firebaseReady = PushManager.isConfigured(context)
    }

    // Clears any earlier error and sends both flags together. The server's reply, not the
    // requested values, then becomes the switch state.
    fun save(nextEnabled: Boolean, nextDetailed: Boolean) {
        scope.launch {
            saving = true
            error = null
            try {
                val settings = client.updateNotificationSettings(nextEnabled, nextDetailed)
                enabled = settings.enabled
                detailed = settings.detailed
                // The token is synced only when the server confirms that notifications are on.
                if (settings.enabled) PushManager.syncToken(context, store)
            } catch (e: Throwable) {
                error = "Не удалось сохранить настройки. Попробуйте ещё раз."
                // Restore the switches to the state stored on the server
                runCatching { client.notificationSettings() }
                    .onSuccess {
                        enabled = it.enabled
                        detailed = it.detailed
                    }
            } finally {
                // Runs on both success and failure, so the "saving" note never stays on screen.
                saving = false
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        Text(
            "Уведомления",
            style = MaterialTheme.typography.headlineSmall,
            color = appColors.textPrimary,
            modifier = Modifier.semantics { heading() }
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Присылаем обновления по заявкам и сообщения менеджера.",
            style = MaterialTheme.typography.bodyMedium,
            color = appColors.textSecondary
        )
        Spacer(Modifier.height(18.dp))

        // Stays visible until the next save clears it. A load error is removed only by a save.
        error?.let {
            ErrorBanner(it)
            Spacer(Modifier.height(14.dp))
        }

        // Shown whenever permission is missing, whatever the server-side switch values are.
        if (!hasPermission) {
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = appColors.warningContainer,
                border = BorderStroke(1.dp, appColors.warning.copy(alpha = 0.35f))
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text(
                        "Уведомления выключены в системе",
                        color = appColors.warning,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Разрешите их, чтобы не пропустить ответ менеджера.",
                        color = appColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(10.dp))
                    PrimaryButton(
                        text = "Разрешить уведомления",
                        onClick = {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                // Before Android 13 there is no runtime permission; open the system settings instead
                                runCatching {
                                    context.startActivity(
                                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                    )
                                }
                            }
                        }
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
        }

        AppCard {
            // Turning notifications off also sends detailed = false, while turning them on resends
            // the current detailed value. Example: with enabled true and detailed true, switching
            // off calls save(false, false), so the detail switch also turns off once the server
            // replies.
            AppSwitchRow(
                title = "Обновления по заявкам",
                subtitle = "Этапы работы и ответы менеджера",
                checked = enabled,
                onCheckedChange = {
                    enabled = it
                    save(it, if (it) detailed else false)
                }
            )
            HorizontalDivider(
                Modifier.padding(vertical = 8.dp),
                color = appColors.border
            )
            // Sends the new detail value together with the current enabled value. The detail
            // switch stays usable while enabled is false, and the server's reply decides what it
            // finally shows.
            AppSwitchRow(
                title = "Показывать детали",
                subtitle = "В тексте уведомления будет этап и комментарий. По умолчанию — только номер заявки.",
                checked = detailed,
                onCheckedChange = {
                    detailed = it
                    save(enabled, it)
                }
            )
            // Shown while a save coroutine is running. Each toggle launches its own coroutine.
            if (saving) {
                Spacer(Modifier.height(6.dp))
                Text("Сохраняем…", color = appColors.textMuted,
                    style = MaterialTheme.typography.bodySmall)
            }
        }

        Spacer(Modifier.height(16.dp))
        // Only the wording changes with firebaseReady. The switches above work and save either
        // way.
        Text(
            text = if (firebaseReady) "Push-уведомления подключены."
            else "Push-уведомления станут доступны после настройки сервиса. Настройки уже сохраняются и начнут работать автоматически.",
            style = MaterialTheme.typography.bodySmall,
            color = appColors.textMuted
        )
        if (!firebaseReady) {
            Spacer(Modifier.height(12.dp))
            // Pressing it re-reads the push configuration and attempts a token sync, even if the
            // configuration check still fails.
            SecondaryButton(
                text = "Проверить подключение",
                onClick = {
                    firebaseReady = PushManager.isConfigured(context)
                    scope.launch { PushManager.syncToken(context, store) }
                }
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}
