package dev.pelnevio.player.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.sp

/**
 * Monospace family for labels; the system monospace font stands in for Space Mono.
 */
val SpaceMono: GenericFontFamily = FontFamily.Monospace

/**
 * Single Typography that covers all styling we need without composing
 * AnnotatedString chains at call sites.
 */
val PelnevioTypography: Typography = Typography(
    displayLarge = TextStyle(
        color = TextPrimary,
        fontSize = 72.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default,
        letterSpacing = (-1).sp,
        lineHeight = 72.sp,
    ),
    displayMedium = TextStyle(
        color = TextPrimary,
        fontSize = 48.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default,
        letterSpacing = 2.sp,
        lineHeight = 48.sp,
    ),
    titleLarge = TextStyle(
        color = TextPrimary,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default,
        letterSpacing = 4.sp,
        lineHeight = 28.sp,
    ),
    titleMedium = TextStyle(
        color = TextPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Default,
        letterSpacing = 2.sp,
        lineHeight = 20.sp,
    ),
    labelLarge = TextStyle(
        color = TextSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 3.sp,
        lineHeight = 16.sp,
    ),
    labelMedium = TextStyle(
        color = TextMuted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 2.sp,
        lineHeight = 14.sp,
    ),
    labelSmall = TextStyle(
        color = TextMuted,
        fontSize = 10.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 2.sp,
        lineHeight = 12.sp,
    ),
    bodyLarge = TextStyle(
        color = TextSecondary,
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Default,
        lineHeight = 26.sp,
    ),
    bodyMedium = TextStyle(
        color = TextSecondary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Default,
        lineHeight = 22.sp,
    ),
    bodySmall = TextStyle(
        color = TextMuted,
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Default,
        lineHeight = 18.sp,
    ),
)

/**
 * Dark color scheme. There is no light counterpart; the app is always dark.
 * Filling each slot from our brand palette so default Material components
 * (buttons, switches, etc.) inherit the right colors without per-site overrides.
 */
private val PelnevioDarkColorScheme: ColorScheme = darkColorScheme(
    primary = ElectricGreen,
    onPrimary = BgBlack,
    primaryContainer = Color(0xFF422B00),
    onPrimaryContainer = ElectricGreenLight,
    secondary = AccentCyan,
    onSecondary = BgBlack,
    tertiary = AccentYellow,
    onTertiary = BgBlack,
    background = BgBlack,
    onBackground = TextPrimary,
    surface = BgDeep,
    onSurface = TextPrimary,
    onSurfaceVariant = TextMuted,
    error = AccentRed,
    onError = TextPrimary,
    outline = BorderDefault,
    outlineVariant = BorderStrong,
    surfaceContainerHigh = BgCard,
    surfaceContainerLow = BgDeep,
)

/**
 * The single theme wrapper used everywhere. There's no isDark parameter
 * because the app is always dark.
 */
@Composable
fun PelnevioTheme(content: @Composable () -> Unit) {
    // No isSystemInDarkTheme() check and no dynamic color, so the same scheme applies whatever the
    // system setting. Color slots not given to darkColorScheme, such as secondaryContainer,
    // surfaceContainer and surfaceVariant, keep Material3's dark defaults. Text styles not listed
    // in PelnevioTypography, such as displaySmall, headline* and titleSmall, keep Material3
    // defaults and carry no color of their own. Shapes are not passed, so Material3 default shapes
    // apply. Each listed TextStyle sets its own color, and Material3 Text prefers a style's color
    // over LocalContentColor. Text in these styles therefore ignores on* colors like onPrimary
    // inside a filled button unless the call site passes a color.
    MaterialTheme(
        colorScheme = PelnevioDarkColorScheme,
        typography = PelnevioTypography,
        content = content,
    )
}
