package dev.pelnevio.player.ui.theme

import androidx.compose.ui.graphics.Color

// Each color as a Color value built from the ARGB integer (0xAARRGGBB).

// Greens — primary brand
val ElectricGreen = Color(0xFF00FFB2)
val ElectricGreenLight = Color(0xFF33FFCC)   // onPrimaryContainer
val ElectricGreenDark = Color(0xFF00CC8E)

// Accents
val AccentCyan = Color(0xFF00D4FF)    // secondary
val AccentYellow = Color(0xFFFFFC00)  // tertiary
val AccentRed = Color(0xFFFF003C)     // error

// Backgrounds — content container layers
val BgBlack = Color(0xFF000000)    // page background — pure black
val BgDeep = Color(0xFF0A0A0A)
val BgCard = Color(0xFF111111)
val BgCardAlt = Color(0xFF1A1A1A)

// Text — white for primary, grays for metadata / labels
val TextPrimary = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFFCCCCCC)
val TextMuted = Color(0xFF666666)
val TextDim = Color(0xFF444444)

// Borders — outlines and dividers
val BorderDefault = Color(0x14FFFFFF)
/**
 * Alpha 0x1F is 31/255, about 12% white, against 0x14 (20/255, about 8%) for BorderDefault.
 */
val BorderStrong = Color(0x1FFFFFFF)
/**
 * ElectricGreen's RGB at alpha 0x33, 51/255 = 20% opacity.
 */
val BorderElectric = Color(0x3300FFB2)
