/*
 * Entry activity that puts the themed navigation graph on screen and passes it the provisioning
 * view model, which is scoped to this activity and so outlives configuration changes.
 */
package dev.pelnevio.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import dagger.hilt.android.AndroidEntryPoint
import dev.pelnevio.player.core.data.prefs.SecurePrefs
import dev.pelnevio.player.feature.provisioning.ProvisioningViewModel
import dev.pelnevio.player.ui.navigation.NavGraph
import dev.pelnevio.player.ui.theme.PelnevioTheme
import javax.inject.Inject

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var prefs: SecurePrefs

    private val provisioningViewModel: ProvisioningViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs first so that Hilt injection and any restored state are in place before content is
        // set.
        super.onCreate(savedInstanceState)
        setContent {
            PelnevioTheme {
                NavGraph(provisioningViewModel = provisioningViewModel)
            }
        }
    }
}
