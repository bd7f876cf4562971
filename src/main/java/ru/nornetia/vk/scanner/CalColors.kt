/*
 * Maps calendar items to display colours. Events are coloured by clinic key, then by kind, then by
 * a default. Operations get a stripe from the clinic name and a (colour, background) pair from
 * their status.
 */
package ru.nornetia.vk.scanner

import androidx.compose.ui.graphics.Color

/** Цвета календаря: kind-цвета — по типу события; clinic-цвета — по ключу
 *  клиники; полосы операций — по названию клиники; статус-цвета — пары
 *  (цвет, фон) для статуса операции. */
object CalColors {
    val kind = mapOf(
        "visit" to Color(0xFF17ADAB),
        "trip" to Color(0xFFE0A03A),
        "talk" to Color(0xFF9B8CF0),
        "personal" to Color(0xFFE58AA5),
    )
    val clinic = mapOf(
        "guta" to Color(0xFF5B8DEF),
        "semeynaya" to Color(0xFF4CC38A),
        "norma" to Color(0xFFE8875B),
    )
    val other = Color(0xFF6C8698)              // цвет по умолчанию для неизвестного типа

    /**
     * The name is trimmed and lowercased before matching, so " Гута " and "гута" both give the
     * guta colour. Unmatched names get a fixed fallback.
     */
    fun stripeOf(o: CalOp): Color = when (o.clinic.trim().lowercase()) {
        "гута клиник", "гута" -> clinic.getValue("guta")
        "ао «медицина»", "медицина" -> Color(0xFFB07CF0)
        "семейная" -> clinic.getValue("semeynaya")
        "лядова" -> Color(0xFFD96BA8)
        else -> Color(0xFF93AEBF)
    }

    /**
     * A known clinic key wins; otherwise the colour comes from kindOf.
     */
    fun stripeOf(e: CalEvent): Color = clinic[e.clinic] ?: kindOf(e)

    /**
     * Any other or empty status falls back to the info pair.
     */
    fun statusOf(o: CalOp): Pair<Color, Color> = when (o.status) {
        OpsLogic.DONE -> Orb.ok to Orb.okBg
        OpsLogic.MOVED -> Orb.warn to Orb.warnBg
        OpsLogic.CANCELLED -> Orb.err to Orb.errBg
        else -> Orb.info to Orb.infoBg
    }

    fun kindOf(e: CalEvent): Color = kind[e.kind] ?: other
}
