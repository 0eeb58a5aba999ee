// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging client).
// It contacts nothing: the token is a random UUID made on the device on first request and kept in
// its SharedPreferences.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {

    val token: Task<String>
        get() = synchronized(FirebaseMessaging::class.java) {
            val prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
            val value = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).commit() }
            Task(value, null)
        }

    companion object {
        /** Throws IllegalStateException when FirebaseApp was not initialized, as the real one. */
        @JvmStatic
        fun getInstance(): FirebaseMessaging =
            FirebaseMessaging(FirebaseApp.getInstance().applicationContext)
    }
}
