/*
 * Hosts a single-route Compose navigation graph whose provisioning screen gets the caller's view
 * model and uses the composition's Context to open the kiosk activity or diagnostics.
 */
package dev.pelnevio.player.ui.navigation

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import dev.pelnevio.player.core.tv.TvNavigation
import dev.pelnevio.player.feature.player.KioskActivity
import dev.pelnevio.player.feature.provisioning.ProvisioningScreen
import dev.pelnevio.player.feature.provisioning.ProvisioningViewModel

@Composable
fun NavGraph(
    provisioningViewModel: ProvisioningViewModel
) {
    val navController = rememberNavController()
    // Read once during composition and captured by the click lambdas below, which start activities
    // from it.
    val context = LocalContext.current

    // The start destination string must match the route registered below, or the host has nothing
    // to show.
    NavHost(navController = navController, startDestination = "provisioning") {
        composable("provisioning") {
            ProvisioningScreen(
                viewModel = provisioningViewModel,
                onKioskClick = { 
                    context.startActivity(Intent(context, KioskActivity::class.java))
                },
                onDiagnosticsClick = { 
                    TvNavigation.openDiagnostics(context)
                }
            )
        }
    }
}
