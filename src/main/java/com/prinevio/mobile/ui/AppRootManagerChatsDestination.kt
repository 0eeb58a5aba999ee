/*
 * Shows the manager's chat list without a detail pane and stores the chosen dialog in the shared
 * activeDialogId state before opening its chat. Client taps go to the client-orders route, with
 * both segments URI-encoded.
 */
package com.prinevio.mobile.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * The entry parameter is never read, and unread-count changes are ignored. The selection reads and
 * writes the same activeDialogId state object that the caller passes in.
 */
@Composable
internal fun AnimatedContentScope.AppRootManagerChatsDestination(
  navController: NavHostController,
  activeDialogId: MutableState<String?>,
  @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
  // activeDialogId is set before navigating, so on return this list gets the last opened dialog as
  // its selection.
  ManagerChatsScreen(
    openDialog = remember(navController) {
      { id: String ->
        activeDialogId.value = id
        navController.navigate("manager/chat/$id")
      }
    },
    openClientOrders = remember(navController) {
      { clientId: String, clientName: String ->
        navController.navigate("client-orders/${Uri.encode(clientId)}/${Uri.encode(clientName)}")
      }
    },
    onUnreadCountChanged = {},
    selectDialogId = activeDialogId,
    showDetailPane = false,
  )
}
