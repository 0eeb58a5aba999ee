/*
 * Renders the edit form for the order id taken from the entry and, once saved, pops back to the
 * screen below it on the stack.
 */
package com.prinevio.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MainScaffoldOrderEditRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // An absent orderId becomes an empty string, which is passed to the form as is.
        val orderId = entry.arguments?.getString("orderId").orEmpty()
        OrderEditScreen(
            orderId = orderId,
            onSaved = remember(navController) {
                {
                    navController.popBackStack()
                    // Drops the Boolean from popBackStack, so onSaved is () -> Unit.
                    Unit
                }
            }
        )
    }
}
