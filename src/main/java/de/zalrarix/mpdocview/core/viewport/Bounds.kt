package de.zalrarix.mpdocview.core.viewport

/** The display area, in display coordinates. */
data class DisplayBounds(val left: Double, val right: Double, val top: Double, val bottom: Double) {
    val width: Double get() = right - left
    val height: Double get() = bottom - top
}

/** The area of a document, in document coordinates. */
data class DocumentBounds(val left: Double, val right: Double, val top: Double, val bottom: Double) {
    val width: Double get() = right - left
    val height: Double get() = bottom - top
}
