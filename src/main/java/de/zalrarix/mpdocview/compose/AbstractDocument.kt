package de.zalrarix.mpdocview.compose

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Matrix
import de.zalrarix.mpdocview.core.viewport.DisplayBounds
import de.zalrarix.mpdocview.core.viewport.DisplayCoordinate
import de.zalrarix.mpdocview.core.viewport.DocumentBounds
import de.zalrarix.mpdocview.core.viewport.VPF
import de.zalrarix.mpdocview.core.viewport.Viewport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Abstract base class for implementing a [Document].
 *
 * Starting point for implementing a [Document]: Just extend this class and override the
 * [render] method in order to draw on the canvas. If you need a custom implementation of
 * the [redrawRequestState] then you can also override that as well.
 */
abstract class AbstractDocument : Document {

    // redraw request counter
    protected val _redrawRequestState: MutableStateFlow<Long> = MutableStateFlow(0L)
    override val redrawRequestState: StateFlow<Long> = _redrawRequestState.asStateFlow()

    // current transformation matrix
    protected var transform: Matrix = Matrix()

    // current display size of the document; unspecified until known
    protected var currentDisplaySize: Size = Size.Unspecified

    // current document size; unspecified until set
    protected var currentDocumentSize: Size = Size.Unspecified

    // current viewport
    private var _viewport: Viewport = VPF.createViewport()
    override val viewport: Viewport
        get() = _viewport

    // optional callback to call with this on bounds updates
    protected var onBoundsChange: ((Document) -> Unit)? = null

    // AbstractDocument supports all capabilities by default, but other implementations might not
    override val isScalable: Boolean = true
    override val isMovable: Boolean = true
    override val isRotatable: Boolean = true

    override var minScale: Double = 1.0
        set(value) {
            // Each setter checks against the other's current value. To move from 1..5 to 6..10,
            // set maxScale before minScale, or this require fails.
            require(value > 0.0 && value <= maxScale)
            field = value
        }
    override var maxScale: Double = 5.0
        set(value) {
            require(value > 0.0 && value >= minScale)
            field = value
        }


    /**
     * Update [viewport] and notify when necessary.
     * @param viewport The new [Viewport]
     * @param silent If `false` (the default), this will trigger a redraw.
     */
    protected fun updateViewport(
        viewport: Viewport,
        silent: Boolean = false,
    ) {
        _viewport = viewport
        // render draws with this matrix, so it is rebuilt on every viewport change, including
        // silent ones.
        transform = viewport.documentToDisplayTransformMatrixEntries.toMatrix()
        if (!silent) {
            // StateFlow drops a value equal to the current one, so each request increments the
            // counter to differ from the last.
            _redrawRequestState.update { it + 1 }
        }
    }

    /**
     * Return the current display bounds derived from the current display size.
     * @return The current [DisplayBounds].
     */
    protected fun displayBounds(): DisplayBounds {
        return VPF.createDisplayBounds(0.0, currentDisplaySize.width.toDouble(), 0.0, currentDisplaySize.height.toDouble())
    }

    /**
     * Return the current document bounds derived from the current document size.
     * @return The current [DocumentBounds].
     */
    protected fun documentBounds(): DocumentBounds {
        return VPF.createDocumentBounds(0.0, currentDocumentSize.width.toDouble(), 0.0, currentDocumentSize.height.toDouble())
    }

    override fun setDisplaySize(size: Size) {
        // An unchanged size returns early, so repeated layout passes neither refit nor call
        // onBoundsChange.
        if (size != currentDisplaySize) {
            currentDisplaySize = size
            // The update is silent because onBoundsChange, when auto-fit is on, refits and
            // requests the redraw itself. The viewport must be updated first so the refit sees the
            // new bounds.
            updateViewport(viewport.withBounds(displayBounds = displayBounds()), silent = true)
            onBoundsChange?.invoke(this)
        }
    }

    override fun setDocumentSize(size: Size) {
        if (size != currentDocumentSize) {
            currentDocumentSize = size
            updateViewport(viewport.withBounds(documentBounds = documentBounds()), silent = true)
            onBoundsChange?.invoke(this)
        }
    }

    override fun fitInView(silent: Boolean) {
        updateViewport(viewport.withFitCenteredInsideDisplayBounds(), silent)
    }

    override fun enableAutoFit() {
        // The document is fitted once now, because the callback only runs on later bounds changes.
        fitInView(silent = false)
        // refit whenever the bounds change
        onBoundsChange = { document -> document.fitInView() }
    }

    override fun disableAutoFit() {
        onBoundsChange = null
    }

    override fun setDisplayRefPoint(displayRefPoint: DisplayCoordinate) {
        // disable auto fit
        disableAutoFit()

        // move
        updateViewport(viewport.withTransforms(displayRefPoint = displayRefPoint))
    }

    override fun setBothRefPoints(displayRefPoint: DisplayCoordinate) {
        // Unlike setDisplayRefPoint, this leaves auto-fit as it is.
        updateViewport(viewport.withBothRefPoints(displayRefPoint))
    }

    override fun zoom(by: Double, pivot: DisplayCoordinate?) {
        // disable auto fit
        disableAutoFit()

        // do the zoom, clamped to the min and max document scaling
        val minDocumentScaling = viewport.fitScale * minScale
        val maxDocumentScaling = viewport.fitScale * maxScale
        val newDocumentScaling = viewport.documentScaling * by
        val newPivot = pivot ?: viewport.displayCoordinateFor(viewport.normalizedDisplayCenter)
        // The new scaling is clamped to the range fitScale*minScale..fitScale*maxScale. For
        // example, fitScale 0.5, scaling 2 and by 3 give 6, which is capped to 2.5.
        updateViewport(viewport.withDocumentScaling(min(max(newDocumentScaling, minDocumentScaling), maxDocumentScaling), newPivot))
    }

    override fun zoomIn(pivot: DisplayCoordinate?) {
        // disable auto fit
        disableAutoFit()

        // do the zoom, limited to the max document scaling
        val maxDocumentScaling = viewport.fitScale * maxScale
        // Two zoomIn steps double the scaling. Only the upper limit is applied, so a scaling
        // already below the minimum can stay below it.
        val newDocumentScaling = viewport.documentScaling * SQRT_TWO
        val newPivot = pivot ?: viewport.displayCoordinateFor(viewport.normalizedDisplayCenter)
        updateViewport(viewport.withDocumentScaling(min(newDocumentScaling, maxDocumentScaling), newPivot))
    }

    override fun zoomOut(pivot: DisplayCoordinate?) {
        // disable auto fit
        disableAutoFit()

        // do the zoom, limited to the min document scaling
        val minDocumentScaling = viewport.fitScale * minScale
        // Only the lower limit is applied here.
        val newDocumentScaling = viewport.documentScaling * ONE_OVER_SQRT_TWO
        val newPivot = pivot ?: viewport.displayCoordinateFor(viewport.normalizedDisplayCenter)
        updateViewport(viewport.withDocumentScaling(max(newDocumentScaling, minDocumentScaling), newPivot))
    }

    override fun zoomInMaxScale(pivot: DisplayCoordinate?) {
        // disable auto fit
        disableAutoFit()

        // do the zoom
        val maxDocumentScaling = viewport.fitScale * maxScale
        val newPivot = pivot ?: viewport.displayCoordinateFor(viewport.normalizedDisplayCenter)
        updateViewport(viewport.withDocumentScaling(maxDocumentScaling, newPivot))
    }

    override fun zoomOutMinScale(pivot: DisplayCoordinate?) {
        // disable auto fit
        disableAutoFit()

        // do the zoom
        val minDocumentScaling = viewport.fitScale * minScale
        val newPivot = pivot ?: viewport.displayCoordinateFor(viewport.normalizedDisplayCenter)
        updateViewport(viewport.withDocumentScaling(minDocumentScaling, newPivot))
    }

    override fun toggleZoomOnMinMaxScale(pivot: DisplayCoordinate?) {
        val minDocumentScaling = viewport.fitScale * minScale
        val maxDocumentScaling = viewport.fitScale * maxScale
        val thresholdDocumentScaling = (minDocumentScaling + maxDocumentScaling) / 2
        val currentDocumentScaling = viewport.documentScaling
        // The threshold is the midpoint of the two document scalings. For example, with fitScale
        // 1, minScale 1 and maxScale 5 it is 3, so a scaling of 2 zooms to 5, and 3 or more
        // refits.
        if (currentDocumentScaling < thresholdDocumentScaling) {
            zoomInMaxScale(pivot)
        } else {
            // This branch refits instead of zooming to minScale, and it keeps auto-fit active
            // afterwards.
            enableAutoFit()
        }
    }

    protected fun fitScale(
        docWidth: Float,
        docHeight: Float,
        fitWidth: Float,
        fitHeight: Float,
    ): Float {
        val innerScaleX = fitWidth / docWidth
        val innerScaleY = fitHeight / docHeight
        // The smaller ratio makes both sides fit. A 200x100 document in 400x400 gives min(2, 4) =
        // 2.
        return min(innerScaleX, innerScaleY)
    }

}

private val SQRT_TWO = sqrt(2.0)
private val ONE_OVER_SQRT_TWO = 1.0 / SQRT_TWO

/** Turns the entries of a 3x3 affine matrix, row by row, into a Compose [Matrix]. */
private fun DoubleArray.toMatrix(): Matrix = Matrix().apply {
    this[0, 0] = this@toMatrix[0].toFloat()
    this[1, 0] = this@toMatrix[1].toFloat()
    this[3, 0] = this@toMatrix[2].toFloat()
    this[0, 1] = this@toMatrix[3].toFloat()
    this[1, 1] = this@toMatrix[4].toFloat()
    this[3, 1] = this@toMatrix[5].toFloat()
}
