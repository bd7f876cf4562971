/*
 * Holds the visual constants of the design kit (colours, a gradient brush, three corner radii, two
 * font families) together with two small enums. Other composables read them directly: orbOnSurface
 * and orbOnSurfaceDim return Orb.text and Orb.textDim, and OrbBanner takes an OrbTone.
 */
package ru.nornetia.vk.scanner

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Токены Orbita: цвета тёмной темы, радиусы и шрифты.
object Orb {
    val bg = Color(0xFF0B1020)
    val surface = Color(0xFF121A2E)
    val surface2 = Color(0xFF1A2440)
    val surface3 = Color(0xFF24305A)
    val line = Color(0xFF2A3553)
    val lineStrong = Color(0xFF3C4A70)
    val text = Color(0xFFEEF2FF)
    val textMut = Color(0xFFB4BDD6)
    val textDim = Color(0xFF7F8AA8)
    val glow = Color(0xFF7CC4FF)
    val acc = Color(0xFF3F7BF0)
    val onAcc = Color(0xFFFFFFFF)
    val ok = Color(0xFF34D399)
    val okBg = Color(0xFF0F2E25)
    val warn = Color(0xFFFBBF24)
    val warnBg = Color(0xFF33270B)
    val err = Color(0xFFF87171)
    val errBg = Color(0xFF3A1518)
    val info = Color(0xFF60A5FA)
    val infoBg = Color(0xFF10233F)
    /**
     * The gradient starts at acc, so it begins in the same colour as the plain accent.
     */
    val accBrush = Brush.linearGradient(listOf(acc, Color(0xFF2F5FC4)))

    /**
     * Three corner radii in increasing order: 8, 14 and 20 dp.
     */
    val RS = 8.dp
    val RM = 14.dp
    val RL = 20.dp

    /**
     * One file for each weight, so Compose takes the file that matches the requested FontWeight.
     */
    val manrope = FontFamily(
        Font(R.font.manrope_regular, FontWeight.Normal),
        Font(R.font.manrope_medium, FontWeight.Medium),
        Font(R.font.manrope_semibold, FontWeight.SemiBold),
        Font(R.font.manrope_bold, FontWeight.Bold),
        Font(R.font.manrope_extrabold, FontWeight.ExtraBold),
    )
    /**
     * Only a SemiBold file is supplied, so every weight asked of this family is drawn from that
     * one file.
     */
    val unbounded = FontFamily(Font(R.font.unbounded_semibold, FontWeight.SemiBold))
}

/**
 * Banner tones: the shown code uses ERR for failures, INFO for messages and OK for a status
 * without error.
 */
enum class OrbTone { OK, WARN, ERR, INFO }

enum class OrbIconKind { CALENDAR, DOCUMENT, LINK }
