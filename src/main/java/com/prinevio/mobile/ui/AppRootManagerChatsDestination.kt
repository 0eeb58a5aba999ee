package com.prinevio.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prinevio.shared.api.DialogDto

@Composable
internal fun AnimatedContentScope.AppRootManagerChatsDestination(
  navController: NavHostController,
  activeDialogId: MutableState<String?>,
  @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
  // activeDialogId is set before navigating, so on return this list gets the last opened dialog as
  // excludeDialogId.
  ManagerChatsScreen(
    onDialogClick = remember(navController) {
      { dlg: DialogDto ->
        activeDialogId.value = dlg.id
        navController.navigate("manager/chat/${dlg.id}")
      }
    },
    excludeDialogId = activeDialogId.value
  )
}
