// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging client):
// a pushed message and its data map, built from the extras of the intent that delivers it.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(bundle: Bundle) {
    val data: Map<String, String> =
        bundle.keySet().mapNotNull { k -> bundle.getString(k)?.let { k to it } }.toMap()
}
