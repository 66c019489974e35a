package dev.pelnevio.player.feature.provisioning

import androidx.compose.runtime.Composer

/**
 * Holds every argument of provisioningScreenContent so that it can be called again later with the
 * same values.
 */
class ProvisioningScreenExternalSyntheticLambda3(
    val text: String,
    val contentColor: Long,
    val containerColor: Long,
    val width: Float,
    val height: Float,
    val cornerRadius: Float,
    val padding: Float,
    val fontSize: Long,
    val changed: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * changed stays as captured, while composer and updatedChanged are supplied fresh on each
     * call.
     */
    override fun invoke(composer: Composer, updatedChanged: Int) {
        return provisioningScreenContent(
            text,
            contentColor,
            containerColor,
            width,
            height,
            cornerRadius,
            padding,
            fontSize,
            changed,
            composer,
            updatedChanged,
        )
    }
}
