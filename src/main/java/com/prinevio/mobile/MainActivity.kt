/*
 * Entry activity: it draws edge-to-edge under transparent dark system bars, creates the push
 * channel, passes the launching intent's order_id and dialog_id extras to PushNavigation, and then
 * sets AppRoot as the Compose content. onNewIntent forwards the extras of later intents in the
 * same way.
 */
package com.prinevio.mobile

import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

import com.prinevio.mobile.push.PushManager
import com.prinevio.mobile.push.PushNavigation
import com.prinevio.mobile.ui.AppRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        PushManager.createChannel(applicationContext)
        // Each extra is null when it is missing, and both are null when there is no intent.
        PushNavigation.handleIntent(
            orderId = intent?.getStringExtra("order_id"),
            dialogId = intent?.getStringExtra("dialog_id"),
        )
        setContent { AppRoot() }
    }

    // Новый Intent при уже открытом приложении приходит сюда (onCreate НЕ вызывается).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return this intent from now on, instead of the launch intent.
        setIntent(intent)
        PushNavigation.handleIntent(
            orderId = intent.getStringExtra("order_id"),
            dialogId = intent.getStringExtra("dialog_id"),
        )
    }
}
