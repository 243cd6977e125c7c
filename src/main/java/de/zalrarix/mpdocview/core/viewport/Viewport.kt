package de.zalrarix.mpdocview.core.viewport

import kotlin.math.min

/**
 * Immutable description of how a document is shown in a display area.
 *
 * A document point `p` is shown at `displayRefPoint + (p - documentRefPoint) * documentScaling`.
 * Each `with…` function returns a new [Viewport]. Create one with [VPF.createViewport].
 */
@ConsistentCopyVisibility
data class Viewport internal constructor(
    private val displayBounds: DisplayBounds,
    private val documentBounds: DocumentBounds,
    private val displayRefPoint: DisplayCoordinate,
    private val documentRefPoint: DocumentCoordinate,
    val documentScaling: Double,
) {

    /**
     * The document scaling at which the whole document just fits the display bounds, or 1 while
     * either bounds are empty.
     */
    val fitScale: Double
        get() {
            val scale = min(displayBounds.width / documentBounds.width, displayBounds.height / documentBounds.height)
            return if (scale.isFinite() && scale > 0.0) scale else 1.0
        }

    /** The centre of the display bounds, in units of the display's width and height. */
    val normalizedDisplayCenter: DisplayCoordinate = DisplayCoordinate(0.5, 0.5)

    /**
     * The document-to-display transform as the entries of a 3x3 affine matrix, row by row.
     */
    val documentToDisplayTransformMatrixEntries: DoubleArray
        get() = doubleArrayOf(
            documentScaling, 0.0, displayRefPoint.x - documentRefPoint.x * documentScaling,
            0.0, documentScaling, displayRefPoint.y - documentRefPoint.y * documentScaling,
            0.0, 0.0, 1.0,
        )

    /** Returns the display position of a point given in units of the display's width and height. */
    fun displayCoordinateFor(normalized: DisplayCoordinate): DisplayCoordinate = DisplayCoordinate(
        displayBounds.left + normalized.x * displayBounds.width,
        displayBounds.top + normalized.y * displayBounds.height,
    )

    fun toDocumentCoordinate(displayCoordinate: DisplayCoordinate): DocumentCoordinate = DocumentCoordinate(
        documentRefPoint.x + (displayCoordinate.x - displayRefPoint.x) / documentScaling,
        documentRefPoint.y + (displayCoordinate.y - displayRefPoint.y) / documentScaling,
    )

    fun withBounds(
        displayBounds: DisplayBounds = this.displayBounds,
        documentBounds: DocumentBounds = this.documentBounds,
    ): Viewport = copy(displayBounds = displayBounds, documentBounds = documentBounds)

    /** Scales the document to [fitScale] and puts its centre on the display's centre. */
    fun withFitCenteredInsideDisplayBounds(): Viewport = copy(
        displayRefPoint = displayCoordinateFor(normalizedDisplayCenter),
        documentRefPoint = DocumentCoordinate(
            documentBounds.left + documentBounds.width / 2,
            documentBounds.top + documentBounds.height / 2,
        ),
        documentScaling = fitScale,
    )

    /** Sets a new display reference point and keeps the document reference point: the document moves with it. */
    fun withTransforms(displayRefPoint: DisplayCoordinate): Viewport = copy(displayRefPoint = displayRefPoint)

    /** Sets [displayRefPoint] with the document point now under it as reference: nothing moves. */
    fun withBothRefPoints(displayRefPoint: DisplayCoordinate): Viewport =
        copy(displayRefPoint = displayRefPoint, documentRefPoint = toDocumentCoordinate(displayRefPoint))

    /** Sets a new document scaling; the document point under [pivot] stays under it. */
    fun withDocumentScaling(documentScaling: Double, pivot: DisplayCoordinate): Viewport =
        withBothRefPoints(pivot).copy(documentScaling = documentScaling)
}
