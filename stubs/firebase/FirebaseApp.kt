// Stand-in for com.google.firebase.FirebaseApp (Firebase core). Firebase Cloud Messaging is a
// server that commands devices and can't be had here; this stand-in contacts nothing. As in the
// real library, the app is configured by the google-services string `google_app_id` in res.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var default: FirebaseApp? = null

        /** Null when res holds no `google_app_id`, as in the real library. */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            val res = context.resources
            val id = res.getIdentifier("google_app_id", "string", context.packageName)
            if (id == 0 || res.getString(id).isBlank()) return null
            return FirebaseApp(context.applicationContext).also { default = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp =
            default ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")
    }
}
