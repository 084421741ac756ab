package com.gallenia.tag.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// "Noir" palette — near-black surfaces, deep blood red accent, desaturated bone text.
private val BloodRed = Color(0xFFB3122A)       // primary accent
/**
 * Also used as the error colour, so errors and primary containers share one red, and changing it
 * changes both.
 */
private val BloodRedLight = Color(0xFFD7263D)  // primary container / error accent
private val Brass = Color(0xFFC9A227)          // secondary accent
private val Bone = Color(0xFFE8E6E3)           // primary text on dark
private val Ash = Color(0xFFB8B4AE)            // secondary text
private val Coal = Color(0xFF14141A)           // surface
private val Pitch = Color(0xFF0B0B0D)          // page background
private val Smoke = Color(0xFF1E1E26)          // surface variant

/**
 * Only this dark scheme exists, so the theme ignores the system light or dark setting and never
 * uses dynamic colour.
 */
private val NoirColors = darkColorScheme(
    primary = BloodRed,
    onPrimary = Color.White,
    primaryContainer = BloodRedLight,
    onPrimaryContainer = Color.White,
    secondary = Brass,
    onSecondary = Color(0xFF1A1A1A),
    secondaryContainer = Color(0xFF2A2118),
    onSecondaryContainer = Brass,
    background = Pitch,
    onBackground = Bone,
    surface = Coal,
    onSurface = Bone,
    surfaceVariant = Smoke,
    onSurfaceVariant = Ash,
    error = BloodRedLight,
    onError = Color.White,
    errorContainer = Color(0xFF3A1116),
    onErrorContainer = Color(0xFFFFD9DC),
    outline = Color(0xFF3A3A44),
)

@Composable
fun MafiaTagTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = NoirColors, content = content)
}
