/*
 * Renders one order's detail page and wires its four actions: chat, client dialog, edit and
 * history. Chat, edit and history navigate directly. Opening a client dialog launches
 * ClientDialogBlock in a composition-scoped coroutine, handing it the controller and the shared
 * activeDialogId state passed in by the creator.
 */
package com.prinevio.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

internal class MainScaffoldOrderDetailRoute(
    private val navController: NavHostController,
    private val isManager: Boolean,
    private val activeDialogId: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Tied to this composition, so a launched dialog block is cancelled when the detail page
        // leaves it.
        val coroutineScope = rememberCoroutineScope()
        val orderId = entry.arguments?.getString("orderId").orEmpty()
        val onOpenChat = remember(navController, isManager) {
            {
                // Managers go to the chat list, others to their single chat. launchSingleTop
                // avoids stacking a second copy when that route is already on top.
                navController.navigate(if (isManager) Screen.Chats.route else Screen.Chat.route) {
                    launchSingleTop = true
                }
                Unit
            }
        }
        val onOpenDialog = remember(coroutineScope, navController) {
            { clientId: String ->
                coroutineScope.launch(block = ClientDialogBlock(clientId, navController, activeDialogId))
                Unit
            }
        }
        val onEdit = remember(navController) {
            { id: String ->
                navController.navigate("order/$id/edit")
                Unit
            }
        }
        val onHistory = remember(navController) {
            { id: String ->
                navController.navigate("order/$id/history")
                Unit
            }
        }
        OrderDetailScreen(
            orderId = orderId,
            onOpenChat = onOpenChat,
            onOpenDialog = onOpenDialog,
            onEdit = onEdit,
            onHistory = onHistory
        )
    }
}
