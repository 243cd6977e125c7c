package de.zalrarix.mpdocview.core.viewport

/** Factory for viewports, bounds and coordinates. */
object VPF {

    /** Returns a viewport with empty bounds and a document scaling of 1. */
    fun createViewport(): Viewport = Viewport(
        displayBounds = createDisplayBounds(0.0, 0.0, 0.0, 0.0),
        documentBounds = createDocumentBounds(0.0, 0.0, 0.0, 0.0),
        displayRefPoint = createDisplayCoordinate(0.0, 0.0),
        documentRefPoint = DocumentCoordinate(0.0, 0.0),
        documentScaling = 1.0,
    )

    fun createDisplayBounds(left: Double, right: Double, top: Double, bottom: Double): DisplayBounds =
        DisplayBounds(left, right, top, bottom)

    fun createDocumentBounds(left: Double, right: Double, top: Double, bottom: Double): DocumentBounds =
        DocumentBounds(left, right, top, bottom)

    fun createDisplayCoordinate(x: Double, y: Double): DisplayCoordinate = DisplayCoordinate(x, y)
}
