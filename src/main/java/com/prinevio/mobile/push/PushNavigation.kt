package com.prinevio.mobile.push

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Triggers in-app navigation when a push notification is tapped.
 *
 * Usage:
 *   PushNavigation.handleIntent(orderId, dialogId)
 *
 *   val orderId = PushNavigation.pendingOrderId.collectAsState().value
 *   LaunchedEffect(orderId) {
 *     if (orderId != null) navigate("tracking/$orderId")
 *   }
 */
object PushNavigation {

  /** orderId to navigate to, or null if no pending navigation. */
  val pendingOrderId = MutableStateFlow<String?>(null)

  /** True when chat screen should open. */
  val pendingChat = MutableStateFlow(false)

  /** dialogId for chat deep-linking (optional). */
  val pendingDialogId = MutableStateFlow<String?>(null)

  /** True when there is a new chat message that hasn't been seen yet. */
  val hasNewChatMessage = MutableStateFlow(false)

  /**
   * A non-blank orderId wins and the dialogId is ignored. Blank ids count as absent, so with
   * neither nothing changes. Earlier pending values are never cleared here.
   */
  fun handleIntent(orderId: String?, dialogId: String?) {
    when {
      !orderId.isNullOrBlank() -> pendingOrderId.value = orderId
      !dialogId.isNullOrBlank() -> {
        pendingDialogId.value = dialogId
        pendingChat.value = true
      }
    }
  }

  /**
   * Clears only the unseen flag; pendingChat and pendingDialogId stay as they are.
   */
  fun markChatSeen() { hasNewChatMessage.value = false }
}
