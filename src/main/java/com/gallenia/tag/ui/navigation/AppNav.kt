/*
 * Builds the app's navigation graph, starting at the mode picker and turning each screen's
 * callbacks into navigation calls. The "observer" mode goes to host setup, and any other mode goes
 * to the join route with the mode in its path. Joining, hosting and resuming all land on the map.
 */
package com.gallenia.tag.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.gallenia.tag.ui.screens.BoundaryEditorScreen
import com.gallenia.tag.ui.screens.HostSetupScreen
import com.gallenia.tag.ui.screens.JoinScreen
import com.gallenia.tag.ui.screens.MapScreen
import com.gallenia.tag.ui.screens.ModeSelectScreen
import com.gallenia.tag.ui.screens.StatsScreen

@Composable
fun AppNav() {
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = Routes.MODE) {
        composable(Routes.MODE) {
            // Map navigations pop back to MODE (it stays on the stack) and use launchSingleTop, so
            // leaving the map always returns to mode select.
            ModeSelectScreen(
                onModeSelected = { mode ->
                    if (mode == "observer") {
                        navController.navigate(Routes.HOST_SETUP)
                    } else {
                        navController.navigate(Routes.join(mode))
                    }
                },
                onResume = {
                    navController.navigate(Routes.MAP) { popUpTo(Routes.MODE); launchSingleTop = true }
                },
            )
        }
        // If the {mode} argument is absent, the mode falls back to "civilian".
        composable(Routes.JOIN) { entry ->
            val mode = entry.arguments?.getString("mode") ?: "civilian"
            JoinScreen(
                mode = mode,
                onBack = { navController.popBackStack() },
                onJoined = {
                    navController.navigate(Routes.MAP) { popUpTo(Routes.MODE); launchSingleTop = true }
                },
            )
        }
        composable(Routes.HOST_SETUP) {
            HostSetupScreen(
                onBack = { navController.popBackStack() },
                onChoosePlayArea = { navController.navigate(Routes.BOUNDARY_EDITOR) },
                onCreated = {
                    navController.navigate(Routes.MAP) { popUpTo(Routes.MODE); launchSingleTop = true }
                },
            )
        }
        composable(Routes.BOUNDARY_EDITOR) {
            // Popping returns to HostSetupScreen, the only route that opens this editor.
            BoundaryEditorScreen(onDone = { navController.popBackStack() })
        }
        composable(Routes.MAP) {
            MapScreen(
                onLeave = { navController.popBackStack() },
                onSeeResults = { navController.navigate(Routes.STATS) },
            )
        }
        composable(Routes.STATS) {
            // Backing out of stats pops to the map that opened it.
            StatsScreen(onBack = { navController.popBackStack() })
        }
    }
}
