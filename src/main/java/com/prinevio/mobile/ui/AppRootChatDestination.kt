/*
 * Builds the chat destination by reading dialogId from the back stack entry and passing it to
 * ChatScreen, with back mapped to a pop and client taps mapped to the client-orders route.
 */
package com.prinevio.mobile.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.AppRootChatDestination(
  navController: NavHostController,
  entry: NavBackStackEntry
) {
  // This is null when the entry has no arguments or no dialogId key, and ChatScreen receives it as
  // is.
  val dialogId = entry.arguments?.getString("dialogId")
  ChatScreen(
    dialogId = dialogId,
    onBack = remember(navController) { { navController.popBackStack() } },
    onClientClick = remember(navController) {
      { clientId: String, name: String? ->
      val safeName = Uri.encode(name ?: "")
      // A null name becomes an empty encoded segment, so the route still has both parts.
      navController.navigate("client-orders/$clientId/$safeName")
      }
    }
  )
}
