/*
 * Renders the consultation form for the service type read from the back-stack entry, and on
 * success opens the created order in place of the form.
 */
package com.prinevio.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

internal class MainScaffoldConsultationRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // A missing type argument yields an empty string rather than null.
        val type = entry.arguments?.getString("type").orEmpty()
        ConsultationScreen(
            serviceType = type,
            onCreated = remember(navController) {
                { id: String ->
                    navController.navigate("order/$id") {
                        // inclusive = false keeps the start destination itself, so the order sits
                        // directly above it.
                        popUpTo(navController.graph.findStartDestination().id) { inclusive = false }
                    }
                    Unit
                }
            }
        )
    }
}
