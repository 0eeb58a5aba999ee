/*
 * Renders the catalog and turns its three actions into navigation pushes: removal wizard,
 * consultation for a service type, and callback form. Each callback is remembered per controller,
 * so recomposition hands the screen the same lambda instances.
 */
package com.prinevio.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MainScaffoldCatalogRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        CatalogScreen(
            onRemoval = remember(navController) {
                {
                    navController.navigate("catalog/removal")
                    Unit
                }
            },
            onConsult = remember(navController) {
                { type: String ->
                    navController.navigate("catalog/consult/$type")
                    Unit
                }
            },
            onCallback = remember(navController) {
                {
                    navController.navigate("catalog/callback")
                    Unit
                }
            }
        )
    }
}
