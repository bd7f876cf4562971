/*
 * Builds the scanner's dark Material 3 theme and a set of small composables (buttons, cards,
 * banners, hints, status dots, glyph icons and menu tiles) that take their colours, radii and
 * fonts straight from Orb tokens. OrbitaTheme has to wrap the rest. It installs the colour scheme,
 * shapes and type scale, paints the root background with two radial glows, and sets the default
 * content colour. Most of the other composables set their colours explicitly and override only
 * size and weight on Text. They therefore inherit the font family from the theme's current text
 * style, which Material 3 seeds from bodyLarge. No mutable state is shared: everything reads the
 * same immutable Orb tokens, and OrbIconKind alone decides which glyph OrbIcon draws.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Orbita — тёмная тема сканера на токенах Orb.

// Тёмная схема на токенах Orb; незаданные роли берутся по умолчанию Material.
private val orbColors = darkColorScheme(
    primary = Orb.acc, onPrimary = Orb.onAcc,
    primaryContainer = Orb.surface3, onPrimaryContainer = Orb.text,
    secondary = Orb.glow, onSecondary = Orb.onAcc,
    background = Orb.bg, onBackground = Orb.text,
    surface = Orb.surface, onSurface = Orb.text,
    surfaceVariant = Orb.surface2, onSurfaceVariant = Orb.textMut,
    // Поверхности контейнеров M3-компонентов — из той же шкалы bg/surface/surface2.
    surfaceContainerLowest = Orb.bg,
    surfaceContainerLow = Orb.surface,
    surfaceContainer = Orb.surface,
    surfaceContainerHigh = Orb.surface2,
    surfaceContainerHighest = Orb.surface2,
    error = Orb.err, onError = Orb.onAcc,
    outline = Orb.lineStrong, outlineVariant = Orb.line,
)

// Manrope для текста; Unbounded — только headlineSmall и titleLarge.
private val orbType = Typography(
    headlineSmall = TextStyle(
        fontFamily = Orb.unbounded, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
        lineHeight = 28.sp, letterSpacing = (-0.3).sp,
    ),
    titleLarge = TextStyle(
        fontFamily = Orb.unbounded, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
        lineHeight = 25.sp,
    ),
    titleMedium = base(16, FontWeight.Bold, 22),
    titleSmall = base(14, FontWeight.Bold, 20),
    bodyLarge = base(16, FontWeight.Normal, 23),
    bodyMedium = base(15, FontWeight.Normal, 22),
    bodySmall = base(13, FontWeight.Normal, 18),
    labelLarge = base(15, FontWeight.Bold, 20),
    labelMedium = base(13, FontWeight.SemiBold, 18),
    labelSmall = base(12, FontWeight.SemiBold, 16),
)

// Стиль Manrope без своего цвета: цвет даёт LocalContentColor (Orb.text или цвет кнопки);
// высота строки по умолчанию — полтора размера шрифта.
private fun base(size: Int, weight: FontWeight = FontWeight.Normal, line: Int = (size * 1.5f).toInt()) = TextStyle(
    fontSize = size.sp, fontWeight = weight, fontFamily = Orb.manrope, lineHeight = line.sp,
)

// Скругления темы — те же токены Orb, что используются в композаблах.
private val orbShape = Shapes(
    extraSmall = RoundedCornerShape(Orb.RS),
    small = RoundedCornerShape(Orb.RS),
    medium = RoundedCornerShape(Orb.RM),
    large = RoundedCornerShape(Orb.RL),
    extraLarge = RoundedCornerShape(Orb.RL),
)

/**
 * Root wrapper for every screen. Content goes inside a Box that fills the whole window. The flat
 * Orb.bg fill comes before drawBehind in the modifier chain, so it is drawn first, the two glows
 * are painted over it, and the content is drawn last, on top of both.
 */
@Composable
fun OrbitaTheme(content: @Composable () -> Unit) {
    // Besides the three theme objects, MaterialTheme provides typography.bodyLarge as the ambient
    // text style. That is how Text calls below that omit fontFamily still end up in Manrope.
    MaterialTheme(colorScheme = orbColors, shapes = orbShape, typography = orbType) {
        // Две разнесённые радиальные подсветки фона; координаты — доли от
        // размера корня, поэтому разнос сохраняется при любой ширине.
        Box(
            Modifier
                .fillMaxSize()
                .background(Orb.bg)
                .drawBehind {
                    // drawRect with no size covers the whole box, and the gradient fades to
                    // Transparent at the radius, so only the glow area is tinted. On a 400×800
                    // root the centre lands at (340, −32) with radius 440. That makes the glow
                    // reach past the left edge along the top.
                    drawRect(
                        Brush.radialGradient(
                            listOf(Color(0x2917ADAB), Color.Transparent),
                            center = Offset(size.width * 0.85f, -size.height * 0.04f),
                            radius = size.width * 1.1f
                        )
                    )
                    // Second glow, anchored at the left edge just below the bottom. On a 400×800
                    // root the centre is (0, 840) with radius 380, so it lights only the
                    // lower-left corner and stays clear of the first glow.
                    drawRect(
                        Brush.radialGradient(
                            listOf(Color(0x6B1B4463), Color.Transparent),
                            center = Offset(0f, size.height * 1.05f),
                            radius = size.width * 0.95f
                        )
                    )
                }
        ) {
            // A Text that sets no colour of its own, and whose style sets none, falls back to this
            // content colour. Components such as OutlinedButton provide their own content colour
            // inside their slots and override it there.
            CompositionLocalProvider(LocalContentColor provides Orb.text) { content() }
        }
    }
}

// Подпись-метка: заглавные буквы, разреженный приглушённый текст.
@Composable
fun OrbLabel(text: String, modifier: Modifier = Modifier) = Text(
    text.uppercase(), color = Orb.textDim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp, modifier = modifier,
)

// Стеклянная плашка — контейнер для группы элементов с рамкой и отступами.
@Composable
fun OrbCard(modifier: Modifier = Modifier, padding: PaddingValues = PaddingValues(16.dp), content: @Composable ColumnScope.() -> Unit) = Column(
    modifier.fillMaxWidth().clip(RoundedCornerShape(Orb.RL)).background(Orb.surface)
        .border(1.dp, Orb.line, RoundedCornerShape(Orb.RL)).padding(padding),
    verticalArrangement = Arrangement.spacedBy(10.dp), content = content,
)

// Основная кнопка: градиент действия, приглушается, когда выключена.
@Composable
fun OrbPrimary(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) = Box(
    modifier.heightIn(min = 48.dp).clip(RoundedCornerShape(40.dp)).background(Orb.accBrush)
        .alpha(if (enabled) 1f else 0.45f).clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 18.dp, vertical = 12.dp), contentAlignment = Alignment.Center,
) { Text(text, color = Orb.onAcc, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.alpha(if (enabled) 1f else 0.6f)) }

// Контурная кнопка: error красит контур и текст, selected даёт подложку за текстом.
@Composable
fun OrbGhost(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,
    error: Boolean = false, selected: Boolean = false,
) = OutlinedButton(
    onClick, modifier = modifier.heightIn(min = 48.dp), enabled = enabled,
    shape = RoundedCornerShape(40.dp),
    colors = ButtonDefaults.outlinedButtonColors(
        containerColor = if (selected) Orb.surface.copy(alpha = 0.92f) else Color.Transparent, contentColor = if (error) Orb.err else Orb.text,
        disabledContainerColor = if (selected) Orb.surface.copy(alpha = 0.7f) else Color.Transparent, disabledContentColor = Orb.textDim,
    ),
    border = BorderStroke(1.dp, if (error) Orb.err.copy(alpha = 0.55f) else Orb.lineStrong),
    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
) { Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }

// Тихая кнопка без границы и фона — для второстепенных действий.
@Composable
fun OrbQuiet(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) = Text(
    text, color = if (enabled) Orb.textMut else Orb.textDim, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
    modifier = modifier.clip(RoundedCornerShape(40.dp)).clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 10.dp),
)

// Пилюля выбора внутри строки: выбранная — градиент действия, невыбранная — контур;
// вес 1f делит строку поровну.
@Composable
fun RowScope.OrbPill(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) = Box(
    modifier.weight(1f).heightIn(min = 44.dp).clip(RoundedCornerShape(40.dp))
        .then(if (selected) Modifier.background(Orb.accBrush) else Modifier.border(1.dp, Orb.lineStrong, RoundedCornerShape(40.dp)))
        .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
    contentAlignment = Alignment.Center,
) { Text(text, color = if (selected) Orb.onAcc else Orb.text, fontSize = 15.sp, fontWeight = FontWeight.Bold) }

// Ряд пилюль в общей капсуле: выбранная — по индексу, без enabled нажатия не проходят.
@Composable
fun <T> OrbPills(
    options: List<T>, selected: Int, label: (Int) -> String, onSelect: (Int) -> Unit,
    enabled: Boolean = true, modifier: Modifier = Modifier,
) = Row(
    modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(Orb.surface2)
        .border(1.dp, Orb.line, RoundedCornerShape(50)).padding(3.dp),
    horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically,
) { options.indices.forEach { i -> OrbPill(label(i), i == selected, { if (enabled) onSelect(i) }) } }

// Баннер: цветная полоса слева по тону, мягкая заливка и нейтральный текст.
@Composable
fun OrbBanner(text: String, tone: OrbTone, modifier: Modifier = Modifier) {
    // The tone maps to a pair. The strong colour fg is used for the stripe and, at 35% alpha, for
    // the border; the soft colour bg fills the body. Because the when is an expression over the
    // enum, adding a tone will not compile until it gets a branch here.
    val (fg, bg) = when (tone) {
        // OK tone.
        OrbTone.OK -> Orb.ok to Orb.okBg
        // WARN tone.
        OrbTone.WARN -> Orb.warn to Orb.warnBg
        // ERR tone.
        OrbTone.ERR -> Orb.err to Orb.errBg
        // INFO tone.
        OrbTone.INFO -> Orb.info to Orb.infoBg
    }
    // clip comes before background and border, so the fill, the outline and the stripe inside are
    // all cut to the same RM corners. Top alignment keeps the stripe starting at the banner's top
    // edge when the text wraps.
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(Orb.RM)).background(bg).border(1.dp, fg.copy(alpha = 0.35f), RoundedCornerShape(Orb.RM)),
        verticalAlignment = Alignment.Top,
    ) {
        // The stripe has a fixed width of 4dp and a minimum height of 44dp. It is a bare Box, so
        // its height comes only from this minimum.
        Box(Modifier.width(4.dp).heightIn(min = 44.dp).background(fg))
        // The text stays in the neutral Orb.text colour whatever the tone, so only the stripe,
        // border and fill carry the status colour. The padding sets the banner's inner spacing.
        Text(text, color = Orb.text, fontSize = 15.sp, lineHeight = 21.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp))
    }
}

// Приглушённая вспомогательная строка.
@Composable
fun OrbHint(text: String, modifier: Modifier = Modifier) = Text(
    text, color = Orb.textMut, fontSize = 14.sp, lineHeight = 20.sp, modifier = modifier,
)

// Точка состояния: цвет ok, когда активно, иначе приглушённая.
@Composable
fun OrbDot(active: Boolean, modifier: Modifier = Modifier) = Box(
    modifier.size(10.dp).clip(CircleShape).background(if (active) Orb.ok else Orb.textDim.copy(alpha = 0.6f)),
)

// Круглый значок: глиф обводкой цвета glow внутри круглой рамки.
@Composable
fun OrbIcon(kind: OrbIconKind, modifier: Modifier = Modifier) = Box(
    modifier.size(44.dp).clip(CircleShape).border(1.dp, Orb.lineStrong, CircleShape)
        .drawBehind { drawGlyph(kind) },
)

// Глиф рисуется в долях от меньшей стороны: скруглённые прямоугольники, линии и круги.
private fun DrawScope.drawGlyph(kind: OrbIconKind) {
    // All geometry is expressed as fractions of the shorter side s, so a glyph stays proportional
    // at any size. On a box that is not square it is laid out from the top-left corner within an
    // s×s square.
    val s = size.minDimension
    // The stroke width is 4.5% of s. For the 44dp OrbIcon that gives about 1.98dp.
    val sw = s * 0.045f
    val stroke = Stroke(width = sw, cap = StrokeCap.Round)
    val c = Orb.glow
    // Draws an outlined rounded rectangle whose origin and size are fractions of s; the corner
    // radius is 6% of s.
    fun r(x: Float, y: Float, w: Float, h: Float) =
        drawRoundRect(c, Offset(s * x, s * y), Size(s * w, s * h), CornerRadius(s * 0.06f), style = stroke)
    // Draws a line between two points given as fractions of s, using the same width and round caps
    // as the outlines, so lines and shapes match.
    fun ln(x1: Float, y1: Float, x2: Float, y2: Float) =
        drawLine(c, Offset(s * x1, s * y1), Offset(s * x2, s * y2), strokeWidth = sw, cap = StrokeCap.Round)
    when (kind) {
        // The body spans 0.29–0.71 across and 0.32–0.70 down, centred at 0.5. The line at 0.44
        // marks off a header strip. The two rings run from 0.27 to 0.36, crossing the top edge at
        // 0.32 so they stick out above the body.
        OrbIconKind.CALENDAR -> { r(0.29f, 0.32f, 0.42f, 0.38f); ln(0.29f, 0.44f, 0.71f, 0.44f); ln(0.40f, 0.27f, 0.40f, 0.36f); ln(0.60f, 0.27f, 0.60f, 0.36f) }
        // The sheet spans 0.33–0.67 across and 0.27–0.73 down. The three text lines sit at 0.40,
        // 0.50 and 0.60, and the last one stops at 0.53 to suggest a short final line.
        OrbIconKind.DOCUMENT -> { r(0.33f, 0.27f, 0.34f, 0.46f); ln(0.40f, 0.40f, 0.60f, 0.40f); ln(0.40f, 0.50f, 0.60f, 0.50f); ln(0.40f, 0.60f, 0.53f, 0.60f) }
        // Two rings of radius 0.10 whose centres are 0.16 apart, less than the 0.20 sum of their
        // radii. They overlap by 0.04 of s and read as chain links.
        OrbIconKind.LINK -> { drawCircle(c, radius = s * 0.10f, center = Offset(s * 0.42f, s * 0.50f), style = stroke); drawCircle(c, radius = s * 0.10f, center = Offset(s * 0.58f, s * 0.50f), style = stroke) }
    }
}

// Плитка меню: значок слева, заголовок и необязательный подзаголовок, шеврон справа.
@Composable
fun OrbTile(icon: OrbIconKind, title: String, subtitle: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) = Row(
    modifier.fillMaxWidth().clip(RoundedCornerShape(Orb.RM)).background(Orb.surface2).border(1.dp, Orb.line, RoundedCornerShape(Orb.RM))
        .clickable(enabled = enabled, onClick = onClick).alpha(if (enabled) 1f else 0.42f)
        .padding(horizontal = 16.dp, vertical = 14.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The icon has a fixed 44dp size. The enabled alpha sits after background and border in the
    // modifier chain, so a disabled tile dims the icon, text and chevron but keeps its fill and
    // outline at full strength.
    OrbIcon(icon)
    Spacer(Modifier.width(14.dp))
    // weight(1f) takes all the width left over after the icon and chevron, which pins the chevron
    // to the right edge whatever the title's length.
    Column(Modifier.weight(1f)) {
        Text(title, color = Orb.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // A blank or whitespace-only subtitle is left out entirely. The title then sits alone and
        // is centred vertically by the row's CenterVertically alignment.
        if (subtitle.isNotBlank()) Text(subtitle, color = Orb.textMut, fontSize = 13.sp, lineHeight = 18.sp)
    }
    // The chevron is drawn as a text character in the glow colour, so it scales with font size
    // rather than being drawn like the glyphs.
    Text("›", color = Orb.glow, fontSize = 26.sp, modifier = Modifier.padding(start = 8.dp))
}
