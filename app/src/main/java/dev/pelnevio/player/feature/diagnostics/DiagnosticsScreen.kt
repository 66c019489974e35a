/*
 * Builds a D-pad-driven technician screen in Compose. DiagnosticsScreen collects the view model's
 * state and, while `unlocked` is false, composes only PinGate. PinGate collects digits through a
 * key handler and hands them to `viewModel.checkPin`. Once unlocked, it lays out a status card
 * filled from DiagnosticsUiState beside operation and admin cards whose buttons call view-model
 * methods. One FocusRequester, `initialFocus`, is attached to both the status card and the "Check
 * for updates" button, and is requested once when the unlocked layout first composes.
 */
package dev.pelnevio.player.feature.diagnostics

import android.view.KeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import dev.pelnevio.player.ui.theme.AccentRed
import dev.pelnevio.player.ui.theme.BgBlack
import dev.pelnevio.player.ui.theme.BgCardAlt
import dev.pelnevio.player.ui.theme.BorderDefault
import dev.pelnevio.player.ui.theme.ElectricGreen
import dev.pelnevio.player.ui.theme.TextMuted
import dev.pelnevio.player.ui.theme.TextPrimary
import dev.pelnevio.player.ui.theme.TextSecondary

/**
 * Short private aliases for theme colours, used by every composable in this file.
 */
private val Electric = ElectricGreen
private val Black = BgBlack
private val CardBg = BgCardAlt
private val Muted = TextMuted

/**
 * Écran de diagnostic technicien — état système + actions de dépannage,
 * accessible après saisie d'un PIN.
 */
@Composable
fun DiagnosticsScreen(
    viewModel: DiagnosticsViewModel = hiltViewModel(),
    onBack: () -> Unit,
    onExitApp: () -> Unit,
) {
    // Delegating to collectAsState makes the screen recompose on every new state emission, so an
    // accepted PIN switches from the gate to the full layout without any navigation.
    val state by viewModel.state.collectAsState()

    // Until the PIN is accepted, only the gate is composed. The early return keeps the status
    // screen and its focus requester out of composition until `unlocked` turns true.
    if (!state.unlocked) {
        // The view model's checkPin is the submit callback, and `state.pinError` is the only error
        // source the gate displays.
        PinGate(
            onSubmit = viewModel::checkPin,
            error = state.pinError,
            onBack = onBack,
        )
        return
    }

    // Remembered so the same requester survives recompositions; it is handed to both the status
    // card and OperationsContent.
    val initialFocus = remember { FocusRequester() }
    // Keyed on Unit, this runs once each time the unlocked branch enters composition, which is
    // after unlock. It runs after composition, so the focusRequester modifiers are already
    // attached when requestFocus is called.
    LaunchedEffect(Unit) { initialFocus.requestFocus() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { DiagTitle() },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // A text arrow stands in for a back icon. It only calls onBack and
                        // triggers nothing on the view model.
                        Text("←", fontFamily = FontFamily.Monospace)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Black,
                    titleContentColor = Electric,
                ),
            )
        },
        containerColor = Black,
    ) { padding ->
        Row(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .background(Black)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // ── Colonne gauche : état système ──
            Column(
                modifier = Modifier
                    .weight(1.1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // `focusable = true` makes this card a focus target, which lets `initialFocus`
                // land on it. fillMaxHeight stretches it to the full left column; the weights 1.1
                // and 0.9 give this column 55% of the row's free width.
                DiagCard(
                    title = "SYSTEM STATUS",
                    modifier = Modifier
                        .focusRequester(initialFocus)
                        .fillMaxHeight(),
                    focusable = true,
                ) {
                    // Runs inside the card's ColumnScope, so the rows stack under the "SYSTEM
                    // STATUS" title.
                    SystemStatusContent(state)
                }
            }

            // ── Colonne droite : actions ──
            Column(
                modifier = Modifier
                    .weight(0.9f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Receives `initialFocus` as well, so the first action button shares the requester
                // used by the status card.
                DiagCard(title = "OPERATIONS") {
                    OperationsContent(viewModel, initialFocus)
                }

                // The exit button gets two callbacks: the view model's exitApp and the
                // screen-level onExitApp, which AdminActionsContent invokes in that order.
                DiagCard(title = "ADMIN ACTIONS") {
                    AdminActionsContent(
                        onResetDisplay = viewModel::resetProvisioning,
                        onExitApp = viewModel::exitApp,
                        onExitRequested = onExitApp,
                    )
                }

                // A weighted spacer takes the leftover height and pushes the key hint to the
                // bottom of the right column.
                Spacer(Modifier.weight(1f))

                // The focusable() modifier makes the hint a focus stop the pad can reach below the
                // admin buttons.
                Text(
                    text = "Pad ↑ ↓ ← → pour naviguer · OK pour activer",
                    color = Muted,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .padding(bottom = 12.dp)
                        .focusable(),
                )
            }
        }
    }
}

/**
 * Reads each field straight from the state and adds spacers to separate identifiers, the local IP
 * and version info. Only `deviceId` is nullable here and is shown as an em dash when null; the
 * other values are displayed as given.
 */
@Composable
private fun SystemStatusContent(state: DiagnosticsUiState) {
    DiagRow("DEVICE", state.deviceName)
    DiagRow("MAC", state.macAddress)
    DiagRow("SERIAL", state.serialNumber)
    DiagRow("ANDROID ID", state.androidId)
    DiagRow("BT MAC", state.bluetoothMac)
    Spacer(Modifier.height(8.dp))
    DiagRow("IP LOCAL", state.localIp)
    Spacer(Modifier.height(8.dp))
    DiagRow("VERSION", state.appVersion)
    DiagRow("DEVICE-ID", state.deviceId ?: "—")
}

/**
 * Shows two equally weighted buttons side by side. "Check for updates" calls `refreshSchedule`,
 * and "Clear cache" calls `clearCache`.
 */
@Composable
private fun OperationsContent(
    viewModel: DiagnosticsViewModel,
    initialFocus: FocusRequester,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        DiagButton(
            label = "Check for updates",
            color = Electric,
            onClick = viewModel::refreshSchedule,
            modifier = Modifier
                .weight(1f)
                .focusRequester(initialFocus),
        )
        DiagButton(
            label = "Clear cache",
            color = AccentRed,
            onClick = viewModel::clearCache,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Lays out a full-width filled button above a full-width outlined exit button, separated by an 8dp
 * spacer.
 */
@Composable
private fun AdminActionsContent(
    onResetDisplay: () -> Unit,
    onExitApp: () -> Unit,
    onExitRequested: () -> Unit,
) {
    DiagButton(
        label = "Reset display",
        color = Electric,
        onClick = onResetDisplay,
        modifier = Modifier.fillMaxWidth(),
    )

    Spacer(Modifier.height(8.dp))

    // The click first runs the view-model exit and then the navigation callback, so the view model
    // acts before the caller reacts.
    DiagOutlinedButton(
        label = "Exit app",
        color = AccentRed,
        modifier = Modifier.fillMaxWidth(),
        onClick = {
            onExitApp()
            onExitRequested()
        },
    )
}

/**
 * Title shown in the top bar, styled as a monospace comment line.
 */
@Composable
private fun DiagTitle() {
    Text(
        text = "// DIAGNOSTICS",
        color = Electric,
        fontFamily = FontFamily.Monospace,
        fontSize = 11.sp,
        letterSpacing = 3.sp,
    )
}

/**
 * Écran de saisie PIN : affichage style "console" + buffer interne.
 *
 * On capture ici toutes les touches numériques + Backspace + Enter via
 * `onPreviewKeyEvent`.
 */
@Composable
private fun PinGate(
    onSubmit: (String) -> Unit,
    error: String?,
    onBack: () -> Unit,
) {
    // The digit buffer is held only in this composable. It is not cleared after a submit, so after
    // a rejected PIN the dots stay on screen until they are deleted.
    var pin by remember { mutableStateOf("") }

    val unlockFocus = remember { FocusRequester() }
    // Read by the key handler: while UNLOCK has focus, OK submits whatever is in the buffer, even
    // fewer than four digits.
    var unlockFocused by remember { mutableStateOf(false) }
    var backFocused by remember { mutableStateOf(false) }

    // Runs once on first composition so the first OK press lands on UNLOCK rather than on Back.
    LaunchedEffect(Unit) { unlockFocus.requestFocus() }

    // Preview key events reach this Box before its focused child. The handler therefore sees every
    // key even while UNLOCK or Back holds focus, and returning true stops the key there.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Black)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Compares the Android key code itself against KeyEvent constants, so both top-row
                // and numpad digits can be matched.
                val native = event.nativeKeyEvent.keyCode
                // Maps top-row and numpad digit codes to the same characters; any other key yields
                // null and falls through to the checks below.
                val digit = when (native) {
                    KeyEvent.KEYCODE_0 -> '0'; KeyEvent.KEYCODE_1 -> '1'; KeyEvent.KEYCODE_2 -> '2'
                    KeyEvent.KEYCODE_3 -> '3'; KeyEvent.KEYCODE_4 -> '4'; KeyEvent.KEYCODE_5 -> '5'
                    KeyEvent.KEYCODE_6 -> '6'; KeyEvent.KEYCODE_7 -> '7'; KeyEvent.KEYCODE_8 -> '8'
                    KeyEvent.KEYCODE_9 -> '9'
                    KeyEvent.KEYCODE_NUMPAD_0 -> '0'; KeyEvent.KEYCODE_NUMPAD_1 -> '1'
                    KeyEvent.KEYCODE_NUMPAD_2 -> '2'; KeyEvent.KEYCODE_NUMPAD_3 -> '3'
                    KeyEvent.KEYCODE_NUMPAD_4 -> '4'; KeyEvent.KEYCODE_NUMPAD_5 -> '5'
                    KeyEvent.KEYCODE_NUMPAD_6 -> '6'; KeyEvent.KEYCODE_NUMPAD_7 -> '7'
                    KeyEvent.KEYCODE_NUMPAD_8 -> '8'; KeyEvent.KEYCODE_NUMPAD_9 -> '9'
                    else -> null
                }
                when {
                    // OK is consumed only when UNLOCK has focus or at least four digits are typed.
                    // With "12" and Back focused, the handler returns false and Back gets the
                    // press. With "1234", OK submits even if Back is focused. Consuming it also
                    // keeps UNLOCK's own onClick from submitting a second time.
                    native == KeyEvent.KEYCODE_ENTER || native == KeyEvent.KEYCODE_DPAD_CENTER ||
                        native == KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        if (unlockFocused || pin.length >= 4) {
                            // When UNLOCK is focused but the buffer is empty, OK is still consumed
                            // and nothing is submitted.
                            if (pin.isNotBlank()) onSubmit(pin.trim())
                            true
                        } else false
                    }
                    // Digits are appended up to eight. A ninth digit is consumed but dropped, and
                    // digit keys never reach the focused child.
                    digit != null -> { if (pin.length < 8) pin += digit; true }
                    // Both delete keys remove the last digit; on an empty buffer the key is still
                    // consumed and nothing changes.
                    native == KeyEvent.KEYCODE_DEL || native == KeyEvent.KEYCODE_FORWARD_DEL -> {
                        if (pin.isNotEmpty()) pin = pin.dropLast(1); true
                    }
                    else -> false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The fixed 360dp card is centred by the Box's contentAlignment.
        Column(
            modifier = Modifier
                .width(360.dp)
                .background(CardBg, RoundedCornerShape(8.dp))
                .border(1.dp, BorderDefault, RoundedCornerShape(8.dp))
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = "// TECHNICIAN ACCESS",
                color = Electric,
                fontFamily = FontFamily.Monospace,
                fontSize = 11.sp,
                letterSpacing = 3.sp,
            )
            // The prompt tells the user to type digits and then press OK on UNLOCK, which matches
            // the focus-dependent OK handling above.
            Text(
                text = "Télécommande : touches 1 2 3 4 puis OK sur UNLOCK",
                color = Muted,
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )

            // Affichage du PIN saisi.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, Electric.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 12.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = "PIN",
                    color = Muted,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 10.sp,
                    letterSpacing = 2.sp,
                )
                Spacer(Modifier.height(8.dp))
                // Masks the entry with one bullet per digit, for example "123" gives "•••". An
                // empty buffer shows four placeholder dots instead.
                Text(
                    text = if (pin.isEmpty()) "····" else "•".repeat(pin.length),
                    color = TextPrimary,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 28.sp,
                    letterSpacing = 8.sp,
                )
            }

            // The click path is for touch or pointer clicks and applies the same non-blank guard
            // as the key handler. The onFocusChanged modifier updates `unlockFocused`, which
            // drives both the white fill and the key handler's OK rule.
            Button(
                onClick = { if (pin.isNotBlank()) onSubmit(pin.trim()) },
                enabled = true,
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (unlockFocused) Color.White else Electric,
                    contentColor = Black,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(unlockFocus)
                    .onFocusChanged { unlockFocused = it.isFocused }
                    .then(
                        if (unlockFocused) Modifier.border(
                            2.dp, Color.White, RoundedCornerShape(4.dp),
                        ) else Modifier,
                    ),
            ) { Text("UNLOCK") }

            // The error line is composed only while the view model reports a non-null `pinError`.
            if (error != null) {
                Text(
                    text = error,
                    color = AccentRed,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                )
            }

            // Bouton retour focusable.
            TextButton(
                onClick = onBack,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = if (backFocused) Color.White else Muted,
                ),
                modifier = Modifier
                    .focusable()
                    .onFocusChanged { backFocused = it.isFocused }
                    .then(
                        if (backFocused) Modifier.border(
                            1.dp, Color.White, RoundedCornerShape(4.dp),
                        ) else Modifier,
                    ),
            ) { Text("Back") }
        }
    }
}

/**
 * Stacks a title, an 8dp gap and the caller's content in a padded card. When `focusable` is true,
 * the card itself can take focus.
 */
@Composable
private fun DiagCard(
    title: String,
    modifier: Modifier = Modifier,
    focusable: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Quand `focusable` est vrai, la carte peut recevoir le focus.
    // Le bord vert indique visuellement quelle carte a le focus.
    var focused by remember { mutableStateOf(false) }

    // onFocusChanged sits before focusable() so it observes that focus target. The `if
    // (focusable)` guard means non-focusable cards never set `focused` and never draw the green
    // border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { if (focusable) focused = it.isFocused }
            .then(if (focusable) Modifier.focusable() else Modifier)
            .then(
                if (focused) Modifier.border(2.dp, Electric, RoundedCornerShape(8.dp))
                else Modifier,
            )
            .background(CardBg, RoundedCornerShape(8.dp))
            .border(1.dp, BorderDefault, RoundedCornerShape(8.dp))
            .padding(12.dp),
    ) {
        Text(
            text = title,
            color = Electric,
            fontFamily = FontFamily.Monospace,
            fontSize = 10.sp,
            letterSpacing = 3.sp,
        )
        Spacer(Modifier.height(8.dp))
        // Content runs in this Column's scope, so callers can use weight and other ColumnScope
        // modifiers.
        content()
    }
}

/**
 * SpaceBetween pins the label to the left and the value to the right. `valueColor` defaults to
 * TextSecondary, and no caller here passes another colour.
 */
@Composable
private fun DiagRow(label: String, value: String, valueColor: Color = TextSecondary) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = Muted,
            fontFamily = FontFamily.Monospace,
            fontSize = 11.sp,
        )
        Text(
            text = value,
            color = valueColor,
            fontFamily = FontFamily.Monospace,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * The remembered interaction source is passed to the Button, so `focused` tracks that button's own
 * focus. When focused, the button turns white with a white border; otherwise it uses the given
 * colour. Text stays black in both cases.
 */
@Composable
private fun DiagButton(
    label: String,
    onClick: () -> Unit,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Button(
        onClick = onClick,
        modifier = modifier.then(
            if (focused) Modifier.border(2.dp, Color.White, RoundedCornerShape(4.dp))
            else Modifier,
        ),
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (focused) Color.White else color,
            contentColor = Black,
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
        interactionSource = interaction,
    ) {
        Text(
            label,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp,
        )
    }
}

/**
 * Focus inverts the style. A focused button fills with the colour, uses black text and a 2dp
 * full-colour border. An unfocused one is transparent, with coloured text and a 1dp border at half
 * alpha.
 */
@Composable
private fun DiagOutlinedButton(
    label: String,
    onClick: () -> Unit,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (focused) color else Color.Transparent,
            contentColor = if (focused) Black else color,
        ),
        border = BorderStroke(
            width = if (focused) 2.dp else 1.dp,
            color = if (focused) color else color.copy(alpha = 0.5f),
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
        interactionSource = interaction,
    ) {
        Text(
            label,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp,
        )
    }
}
