package de.zalrarix.mpdocview.compose

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.painter.Painter

/** A document rendered directly from a [Painter]. */
class PainterDocument(
    private val fitInside: Size? = null,
    painter: Painter? = null,
) : AbstractDocument() {
    private var painter: Painter? = painter
    /**
     * Unspecified until a painter is set.
     */
    private var _renderSize = Size.Unspecified

    val renderSize: Size
        get() = _renderSize

    /**
     * Must stay below the property initializers, which run in order; placed earlier, _renderSize
     * would be reset to Unspecified after this call.
     */
    init { painter?.let(::setPainter) }

    fun setPainter(painter: Painter) {
        this.painter = painter
        _renderSize = renderSize(painter.intrinsicSize, fitInside)
        currentDocumentSize = renderSize
        // Runs after currentDocumentSize is assigned, so the viewport takes bounds for the new painter.
        updateViewport(viewport.withBounds(documentBounds = documentBounds()))
    }

    override fun render(drawScope: DrawScope, redrawRequest: Long, overlay: (DrawScope.() -> Unit)?) {
        // With no painter, nothing is drawn, not even the overlay.
        painter?.let {
            drawScope.withTransform({ transform(this@PainterDocument.transform) }) {
                with(it) { draw(renderSize) }
                overlay?.invoke(this)
            }
        }
    }

    /** Scales the intrinsic size so that it fits inside [fitInside], if given. */
    private fun renderSize(intrinsicSize: Size, fitInside: Size?): Size {
        fitInside ?: return intrinsicSize
        val scale = fitScale(intrinsicSize.width, intrinsicSize.height, fitInside.width, fitInside.height)
        return Size(intrinsicSize.width * scale, intrinsicSize.height * scale)
    }
}
