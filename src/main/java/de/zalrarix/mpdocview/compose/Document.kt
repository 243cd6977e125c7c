package de.zalrarix.mpdocview.compose

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import de.zalrarix.mpdocview.core.viewport.DisplayCoordinate
import de.zalrarix.mpdocview.core.viewport.Viewport
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface definition for a Document.
 *
 * A document can be anything that can be drawn into a [DrawScope] and viewed through a [Viewport].
 */
interface Document {

    /**
     * A [StateFlow] containing redraw requests. Requesting a redraw is accomplished by
     * pushing a number into the flow which is not equal to the previous number.
     */
    val redrawRequestState: StateFlow<Long>

    /**
     * Returns true if the document supports scaling, false otherwise.
     */
    val isScalable: Boolean

    /**
     * Returns true if the document supports moving around, false otherwise.
     */
    val isMovable: Boolean

    /**
     * Returns true if the document supports rotation, false otherwise.
     */
    val isRotatable: Boolean

    /**
     * The minimum allowed scale relative to the fit-in-view size (where 1.0 means a scale
     * where the document is entirely in view, 3.0 means three times as big).
     *
     * [minScale] must be greater than zero and smaller or equal to [maxScale].
     */
    var minScale: Double

    /**
     * The maximum allowed scale relative to the fit-in-view size (where 1.0 means a scale
     * where the document is entirely in view, 3.0 means three times as big).
     *
     * [maxScale] must be greater than zero and greater or equal to [minScale].
     */
    var maxScale: Double

    /**
     * The current [Viewport] object describing the transforms between the display
     * and document coordinate systems.
     *
     * @return The [Viewport] describing all transformations.
     */
    val viewport: Viewport

    /**
     * Sets the size of the display area.
     *
     * @param size The new display size.
     */
    fun setDisplaySize(size: Size)

    /**
     * Sets the size of the document.
     *
     * @param size The new document size.
     */
    fun setDocumentSize(size: Size)

    /**
     * Called whenever something needs to be drawn.
     *
     * @param drawScope The [DrawScope] for drawing this [Document].
     * @param redrawRequest A number passed to [render] by the caller describing the current redraw request.
     * See also [redrawRequestState].
     * @param overlay An optional [DrawScope] callback for drawing something else than this [Document] over it.
     */
    fun render(drawScope: DrawScope, redrawRequest: Long, overlay: (DrawScope.() -> Unit)? = null)

    /**
     * Fits the content centered within the current display bounds.
     *
     * @param silent If `false` (default), this will trigger a redraw.
     */
    fun fitInView(silent: Boolean = false)

    /**
     * Fits the document into the display area and keeps it fitted whenever the bounds change.
     */
    fun enableAutoFit()

    /**
     * Disables auto-fitting of the document within the display area.
     */
    fun disableAutoFit()

    /**
     * Sets a new reference [displayRefPoint] without changing the scale or view angle.
     *
     * A call to this function disables auto-fitting.
     *
     * @param displayRefPoint The display reference point.
     */
    fun setDisplayRefPoint(displayRefPoint: DisplayCoordinate)

    /**
     * Sets a new display reference point together with the matching document reference point.
     *
     * @param displayRefPoint The display point to set as the new reference point.
     */
    fun setBothRefPoints(displayRefPoint: DisplayCoordinate)

    /**
     * Zooms the document by the specified factor [by], clamped to [minScale] and [maxScale].
     *
     * The [pivot] parameter can be used to declare a "pivot point" which stays fixed before and after the zoom
     * in display coordinates.
     *
     * A call to this function disables auto-fitting.
     *
     * @param by The zoom factor.
     * @param pivot The center point for the zoom. Defaults to null, in which case the center of the display area is used.
     */
    fun zoom(by: Double, pivot: DisplayCoordinate? = null)

    /**
     * Zooms into the document by a fixed scale factor of sqrt(2), limited to [maxScale].
     *
     * A call to this function disables auto-fitting, even if the zoom does not change.
     *
     * @param pivot The center point for the zoom. Defaults to null, in which case the center of the display area is used.
     */
    fun zoomIn(pivot: DisplayCoordinate? = null)

    /**
     * Zooms out from the document by a fixed scale factor of sqrt(2), limited to [minScale].
     *
     * A call to this function disables auto-fitting, even if the zoom does not change.
     *
     * @param pivot The center point for the zoom. Defaults to null, in which case the center of the display area is used.
     */
    fun zoomOut(pivot: DisplayCoordinate? = null)

    /**
     * Zooms into the document to reach exactly [maxScale], i.e. the maximum zoom.
     *
     * A call to this function disables auto-fitting, even if the zoom does not change.
     *
     * @param pivot The center point for the zoom. Defaults to null, in which case the center of the display area is used.
     */
    fun zoomInMaxScale(pivot: DisplayCoordinate? = null)

    /**
     * Zooms out from the document to reach exactly [minScale], i.e. the minimum zoom.
     *
     * A call to this function disables auto-fitting, even if the zoom does not change.
     *
     * @param pivot The center point for the zoom. Defaults to null, in which case the center of the display area is used.
     */
    fun zoomOutMinScale(pivot: DisplayCoordinate? = null)

    /**
     * Toggles zoom on min/max scale.
     *
     * If the document is currently at a zoom level less than the midpoint between [minScale] and [maxScale],
     * zooms to the maximum level [maxScale] via [zoomInMaxScale].
     * Otherwise, auto-fit is enabled.
     *
     * @param pivot The "pivot point" stays fixed before and after this call in display coordinates.
     * Defaults to `null`, which scales relative to the center of the display area.
     */
    fun toggleZoomOnMinMaxScale(pivot: DisplayCoordinate? = null)
}
