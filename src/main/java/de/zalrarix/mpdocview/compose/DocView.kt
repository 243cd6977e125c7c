package de.zalrarix.mpdocview.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import de.zalrarix.mpdocview.core.MoveHandler
import de.zalrarix.mpdocview.core.viewport.DisplayCoordinate
import de.zalrarix.mpdocview.core.viewport.DocumentCoordinate
import de.zalrarix.mpdocview.core.viewport.VPF

/**
 * Platform dependent composable to display a visual content document e.g. from image or pdf file.
 * It allows scrolling and zooming.
 *
 * @param document Provided display document
 * @param moveHandler Optional [MoveHandler] to move content e.g. forms etc. Scrolling and zooming is still possible
 * @param overlay Optional draw lambda for overlays etc. to draw immediately after drawing pdf page
 * @param modifier Used Modifier
 * @param useDefaultTouchSlop Use platform standard touch slop. Set to false to reduce it and prefer scrolling over moving
 */
@Composable
fun DocView(
    document: Document,
    moveHandler: MoveHandler? = null,
    overlay: (DrawScope.() -> Unit)? = null,
    modifier: Modifier = Modifier,
    useDefaultTouchSlop: Boolean = true
) {
    // The state is read inside the draw lambda, so a new redraw request redraws the Canvas.
    val redrawRequest = document.redrawRequestState.collectAsState()
    // It is remembered so the press counter survives recomposition and the move handler can tell
    // separate gestures apart.
    val gestureId = remember { mutableStateOf(0L) }
    // A new move handler is used from the next move on, without restarting a running gesture.
    val currentMoveHandler = rememberUpdatedState(moveHandler)
    val originalViewConfiguration = LocalViewConfiguration.current
    val usedTouchSlop = with(LocalDensity.current) {
        if (useDefaultTouchSlop) {
            originalViewConfiguration.touchSlop
        } else {
            // A tiny slop lets drags start almost at once, so scrolling wins over moving.
            0.125.dp.toPx()
        }
    }
    // It is rebuilt only when the slop changes, and the timing values still come from the outer
    // configuration.
    val localViewConfiguration = remember(usedTouchSlop) {
        object : ViewConfiguration {
            // just add own value for touchSlop
            override val doubleTapMinTimeMillis: Long get() = originalViewConfiguration.doubleTapMinTimeMillis
            override val doubleTapTimeoutMillis: Long get() = originalViewConfiguration.doubleTapTimeoutMillis
            override val longPressTimeoutMillis: Long get() = originalViewConfiguration.longPressTimeoutMillis
            override val touchSlop: Float get() = usedTouchSlop
        }
    }
    // The gesture detectors below read this configuration, so they use the adjusted touch slop.
    CompositionLocalProvider(LocalViewConfiguration provides localViewConfiguration) {
        Canvas(
            modifier = modifier
                .fillMaxSize()
                .clipToBounds()
                .onGloballyPositioned { document.setDisplaySize(it.size.toSize()) }
                .pointerInput(document) {
                    // Setting both reference points on press makes a later drag scroll relative to
                    // where it started.
                    detectTapGestures(onPress = { offset ->
                        // every press starts a new gesture
                        gestureId.value++
                        document.setBothRefPoints(offset.toDisplayCoordinate())
                    })
                }
                .pointerInput(document) {
                    // Pan lock is on, and a zoom factor other than 1 is treated as a pinch whose
                    // pan part is ignored. Otherwise the centroid itself, not the pan delta,
                    // drives moving or scrolling.
                    detectTransformGestures(true) { centroid, pan, zoom, _ ->
                        if (zoom != 1.0f) {
                            document.zoom(zoom.toDouble(), centroid.toDisplayCoordinate())
                        } else {
                            val handler = currentMoveHandler.value
                            val consumed = if (handler != null) {
                                val documentCoordinate = document.toDocumentCoordinate(centroid)
                                handler.move(
                                    centroid.x,
                                    centroid.y,
                                    documentCoordinate.x.toFloat(),
                                    documentCoordinate.y.toFloat(),
                                    gestureId.value.toInt()
                                )
                            } else {
                                false
                            }
                            // The view scrolls only when no move handler is set or it reports that
                            // it did not consume the move.
                            if (!consumed) {
                                document.setDisplayRefPoint(centroid.toDisplayCoordinate())
                            }
                        }
                    }
                }
                .pointerInput(document) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // When the document is not scalable, a scroll event or one with several
                            // pointers, as in a pinch, switches back to auto fit instead of zooming.
                            if (document.isScalable) {
                                // Only the first pointer change is used for position and scroll
                                // delta.
                                val position = event.changes.first().position
                                val scrollDelta = event.changes.first().scrollDelta
                                if (event.type == PointerEventType.Scroll) {
                                    // A negative vertical scroll delta zooms in and any other
                                    // delta, including zero, zooms out, both anchored at the
                                    // pointer position.
                                    if (scrollDelta.y < 0.0f) {
                                        document.zoomIn(position.toDisplayCoordinate())
                                    } else {
                                        document.zoomOut(position.toDisplayCoordinate())
                                    }
                                }
                            } else if (event.type == PointerEventType.Scroll || event.changes.size > 1) {
                                document.enableAutoFit()
                            }
                        }
                    }
                },
        ) { document.render(this, redrawRequest.value, overlay) }
    }
}

private fun Offset.toDisplayCoordinate(): DisplayCoordinate =
    VPF.createDisplayCoordinate(x.toDouble(), y.toDouble())

private fun Document.toDocumentCoordinate(position: Offset): DocumentCoordinate {
    return viewport.toDocumentCoordinate(position.toDisplayCoordinate())
}
