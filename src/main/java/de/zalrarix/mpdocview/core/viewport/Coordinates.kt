package de.zalrarix.mpdocview.core.viewport

/** A point in display coordinates, in pixels of the display area. */
data class DisplayCoordinate(val x: Double, val y: Double)

/** A point in document coordinates. */
data class DocumentCoordinate(val x: Double, val y: Double)
