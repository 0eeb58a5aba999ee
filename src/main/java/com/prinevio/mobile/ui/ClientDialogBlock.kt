package com.prinevio.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.prinevio.mobile.AppServices
import kotlinx.coroutines.CoroutineScope

/**
 * Opens the manager chat with a client: finds the client's dialog, selects it and navigates to it.
 * A failed lookup leaves the screen as it is.
 */
internal class ClientDialogBlock(
    private val clientId: String,
    private val navController: NavHostController,
    private val activeDialogId: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val dialog = runCatching { AppServices.api.dialogByClient(clientId) }.getOrNull() ?: return
        activeDialogId.value = dialog.id
        navController.navigate("manager/chat/${dialog.id}")
    }
}
