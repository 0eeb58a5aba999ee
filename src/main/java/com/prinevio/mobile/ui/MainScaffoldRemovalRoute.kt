/*
 * Renders the removal wizard and, when it reports a created order id, opens that order's detail
 * page in place of the wizard.
 */
package com.prinevio.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

internal class MainScaffoldRemovalRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        RemovalWizardScreen(
            onCreated = remember(navController) {
                { id: String ->
                    navController.navigate("order/$id") {
                        // Clearing down to the start destination means Back from the new order
                        // skips the finished wizard and whatever was pushed before it.
                        popUpTo(navController.graph.findStartDestination().id) { inclusive = false }
                    }
                    Unit
                }
            }
        )
    }
}
