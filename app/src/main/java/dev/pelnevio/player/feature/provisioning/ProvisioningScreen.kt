/*
 * Draws the pairing screen from the view model's state: status and error, the pairing code and QR
 * image, the device's identity and hardware, and three buttons. Each resume of the hosting
 * lifecycle is reported to the view model. The code and the QR appear only when present, and the
 * QR only when it also decodes. Regenerating goes straight to the view model, while leaving the
 * screen is left to the caller's callbacks.
 */
package dev.pelnevio.player.feature.provisioning

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.pelnevio.player.R
import dev.pelnevio.player.ui.theme.AccentRed
import dev.pelnevio.player.ui.theme.BgBlack
import dev.pelnevio.player.ui.theme.BgCardAlt
import dev.pelnevio.player.ui.theme.ElectricGreen
import dev.pelnevio.player.ui.theme.TextMuted
import dev.pelnevio.player.ui.theme.TextPrimary
import dev.pelnevio.player.ui.tv.TvScrollColumn

/** Pairing screen: the device's identity, its pairing code and QR, and the ways out. */
@Composable
fun ProvisioningScreen(
    viewModel: ProvisioningViewModel,
    onKioskClick: () -> Unit,
    onDiagnosticsClick: () -> Unit,
) {
    // Called without an initial value, so state is a StateFlow whose current value serves the
    // first composition; each new value recomposes the screen.
    val state by viewModel.state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if it changes, the old effect is disposed and a new observer
    // goes on the new owner.
    DisposableEffect(lifecycleOwner) {
        // An observer added to an already resumed lifecycle is replayed the events up to
        // ON_RESUME, so onScreenResumed also runs once when the screen first appears.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.onScreenResumed()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The block must end in a DisposableEffectResult; this call supplies it from the owner and
        // the observer added above, and it runs when the effect is disposed.
        ProvisioningScreenDisposable(lifecycleOwner, observer)
    }

    // Padding comes after the background, so black fills the whole screen and the content sits
    // 32dp inside it.
    TvScrollColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(BgBlack)
            .padding(32.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.pelnevio_logo), contentDescription = "Pelnevio", modifier = Modifier.size(48.dp))
            Spacer(Modifier.width(16.dp))
            Text("Pelnevio Player", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))
        Text(state.status, color = ElectricGreen, fontFamily = FontFamily.Monospace, fontSize = 16.sp)
        state.error?.let { Text(it, color = AccentRed, fontFamily = FontFamily.Monospace, fontSize = 14.sp) }
        Spacer(Modifier.height(16.dp))

        // An empty or whitespace-only code hides both the label and the box.
        if (state.pairingCode.isNotBlank()) {
            Text("PAIRING CODE", color = TextMuted, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
            // The code is set in 36sp letters, spread 6sp apart.
            provisioningScreenContent(
                text = state.pairingCode,
                contentColor = BgBlack,
                containerColor = ElectricGreen,
                width = 320.dp,
                height = 72.dp,
                cornerRadius = 8.dp,
                padding = 12.dp,
                fontSize = 36.sp,
            )
        }
        // A null URI, a payload that is not base64 or bytes that are not an image all give null,
        // and then neither the spacer nor the image is drawn.
        state.qrCodeDataUri?.let(::decodeDataUri)?.let { qr ->
            Spacer(Modifier.height(12.dp))
            Image(qr.asImageBitmap(), contentDescription = "Pairing QR code", modifier = Modifier.size(160.dp))
        }

        Spacer(Modifier.height(16.dp))
        Text("DEVICE", color = TextMuted, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
        Text("ID: ${state.macAddress}", color = TextPrimary, fontFamily = FontFamily.Monospace, fontSize = 14.sp)
        // Skipped while deviceInfo is null; with screenWidth 1920, screenHeight 1080 and
        // screenInches 55, the second line reads Screen 1920x1080 (55").
        state.deviceInfo?.let { info ->
            listOf(
                "${info.manufacturer} ${info.model} · Android ${info.osVersion}",
                "Screen ${info.screenWidth}x${info.screenHeight} (${info.screenInches}\")",
                "RAM ${info.totalRamGb} GB · Storage ${info.totalSpaceGb} GB · Up ${info.uptime}",
                "${info.timezone} · ${info.locale} · App ${info.appVersion}",
            ).forEach { Text(it, color = TextPrimary, fontFamily = FontFamily.Monospace, fontSize = 14.sp) }
        }

        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(
                onClick = viewModel::regenerateCode,
                colors = ButtonDefaults.buttonColors(containerColor = ElectricGreen, contentColor = BgBlack),
            ) { Text("Regenerate code", color = BgBlack) }
            Button(
                onClick = onKioskClick,
                colors = ButtonDefaults.buttonColors(containerColor = BgCardAlt, contentColor = TextPrimary),
            ) { Text("Open kiosk", color = TextPrimary) }
            OutlinedButton(onClick = onDiagnosticsClick) { Text("Diagnostics", color = TextMuted) }
        }
    }
}

/** A boxed line of text, such as the pairing code. */
@Composable
fun provisioningScreenContent(
    text: String,
    contentColor: Color,
    containerColor: Color,
    width: Dp,
    height: Dp,
    cornerRadius: Dp,
    padding: Dp,
    fontSize: TextUnit,
) {
    // The vertical padding lies outside the size, so the slot is the height plus twice the
    // padding, 72 + 2 × 12 = 96dp, while the rounded background covers only the 320 by 72dp box.
    Box(
        modifier = Modifier
            .padding(vertical = padding)
            .size(width, height)
            .background(containerColor, RoundedCornerShape(cornerRadius)),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = contentColor, fontSize = fontSize, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, letterSpacing = 6.sp)
    }
}

/** The image of a base64 data: URI, or null when it is not one. */
private fun decodeDataUri(uri: String) = runCatching {
    // Takes everything after the first "base64,"; a string without it is decoded whole. Invalid
    // base64 throws, and runCatching turns that into null.
    val bytes = Base64.decode(uri.substringAfter("base64,"), Base64.DEFAULT)
    // Returns null rather than throwing for bytes that are not a decodable image.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}.getOrNull()
