package ru.nornetia.vk.scanner

// A point in image or view pixels.
data class Pt(val x: Float, val y: Float)

// A pixel rectangle; right and bottom are exclusive.
data class PixRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width get() = right - left
    val height get() = bottom - top
}
