package com.evdarix.television

import androidx.compose.ui.graphics.Color

// The app's palette; BLUE and CYAN are the theme's primary and secondary.
val BLUE = Color(0xFF4FA3FF)
val CYAN = Color(0xFF47E0FF)
val PURPLE = Color(0xFF8B5CF6)
val PANEL2 = Color(0xFF16233A)
val MUTED = Color(0xFF8A9BB8)
val GOOD = Color(0xFF3DDC84)
val BAD = Color(0xFFFF6B6B)
