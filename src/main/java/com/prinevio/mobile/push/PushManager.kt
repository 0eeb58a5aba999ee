package com.prinevio.mobile.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.prinevio.mobile.AppServices
import com.prinevio.mobile.PrefsStore
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

object PushManager {
    const val CHANNEL_ID = "orders_chat"

    /** Safe to call again: an existing channel is left as it is. */
    fun createChannel(context: Context) {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Заявки и сообщения")
                .build()
        )
    }

    fun hasPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }

    /** Configured when the google-services strings in res set up the Firebase app. */
    fun isConfigured(context: Context): Boolean = FirebaseApp.initializeApp(context) != null

    /**
     * Registers the device token with the server when it differs from the saved one. Failures are
     * kept here, so callers need no runCatching; a failed registration is retried on the next call.
     */
    suspend fun syncToken(context: Context, prefs: PrefsStore) {
        runCatching {
            if (!isConfigured(context)) return
            val token = suspendCancellableCoroutine<String?> { cont ->
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    cont.resume(if (task.isSuccessful) task.result else null)
                }
            }
            if (token.isNullOrBlank() || token == prefs.pushToken()) return
            AppServices.api.registerDeviceToken(token, "ANDROID")
            prefs.savePushToken(token)
        }
    }
}
