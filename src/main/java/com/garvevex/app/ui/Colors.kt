/*
 * Fixed colour constants used by the screens and the theme.
 */
package com.garvevex.app.ui

import androidx.compose.ui.graphics.Color

/** The app's colours, shared by the screens and the theme. */
val EmergencyRed = Color(0xFFC62828)
val EmergencyRedDark = Color(0xFF8E0000)
val InkBlack = Color(0xFF1A1A1A)
