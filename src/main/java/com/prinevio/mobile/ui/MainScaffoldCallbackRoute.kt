/*
 * Renders the callback form and, when it reports a created order id, opens that order's detail
 * page in place of the form.
 */
package com.prinevio.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

internal class MainScaffoldCallbackRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        CallbackScreen(
            onCreated = remember(navController) {
                { id: String ->
                    navController.navigate("order/$id") {
                        // Pops everything above the start destination before pushing, so [start,
                        // catalog, catalog/callback] becomes [start, order/42] and Back returns to
                        // start.
                        popUpTo(navController.graph.findStartDestination().id) { inclusive = false }
                    }
                    Unit
                }
            }
        )
    }
}
