/*
 * UI tests that put a document into DocView inside a Box whose size comes from the viewSize state,
 * then drive it with touch, pinch, mouse and direct calls. Each test waits with runOnIdle, then
 * reads the viewport through documentAt, or captures pixels. Most tests use a 40x20 red image or
 * box. It is fitted to scale 5 in the 200x200 view, so display positions can be worked out by
 * hand.
 */
package de.zalrarix.mpdocview.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.center
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import de.zalrarix.mpdocview.core.MoveHandler
import de.zalrarix.mpdocview.core.viewport.DocumentCoordinate
import de.zalrarix.mpdocview.core.viewport.VPF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import kotlin.math.sqrt

/**
 * Tag that lets the tests find the DocView node to send input to and capture images from.
 */
private const val TAG = "doc"
/**
 * Tolerance for comparing scalings and document coordinates after gestures.
 */
private const val EPS = 1e-4

/** A caller's own document: a red 40x20 box. */
open class BoxDocument : AbstractDocument() {
    /**
     * Sets the document bounds to 40x20, so in a 200x200 view the fit scale is min(200/40, 200/20)
     * = 5.
     */
    init {
        setDocumentSize(Size(40f, 20f))
    }

    /**
     * Exposes the document's transform so that a test can map a document point to the display with
     * it.
     */
    val matrix get() = transform

    /**
     * Draws in document coordinates through the current transform. The overlay is drawn inside the
     * same transform, so it also uses document coordinates.
     */
    override fun render(drawScope: DrawScope, redrawRequest: Long, overlay: (DrawScope.() -> Unit)?) {
        drawScope.withTransform({ transform(matrix) }) {
            drawRect(Color.Red, size = Size(40f, 20f))
            overlay?.invoke(this)
        }
    }
}

class DocViewTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Changing this state recomposes the Box at a new size, which is how the tests resize the
     * view.
     */
    private val viewSize = mutableStateOf(DpSize(200.dp, 200.dp))

    private fun show(
        document: Document,
        moveHandler: MoveHandler? = null,
        overlay: (DrawScope.() -> Unit)? = null,
        useDefaultTouchSlop: () -> Boolean = { true },
    ) {
        rule.setContent {
            Box(Modifier.size(viewSize.value)) {
                // The view fills the Box. useDefaultTouchSlop is read during composition, so
                // changing the state behind it recomposes the view.
                DocView(document, moveHandler, overlay, Modifier.testTag(TAG), useDefaultTouchSlop())
            }
        }
    }

    private fun image(width: Int, height: Int, color: Color): BitmapPainter {
        val bitmap = ImageBitmap(width, height)
        // Fills the whole bitmap with one colour, so any pixel the image covers reads as exactly
        // that colour.
        Canvas(bitmap).drawRect(0f, 0f, width.toFloat(), height.toFloat(), Paint().also { it.color = color })
        return BitmapPainter(bitmap)
    }

    /** A 40x20 red image, auto-fitted: 5 times as big in the 200x200 view, from y 50 to 150. */
    private fun fittedRedImage() = PainterDocument(painter = image(40, 20, Color.Red)).apply { enableAutoFit() }

    /**
     * Captures the node as it is now drawn and reads one pixel, so it checks what is on screen
     * rather than the viewport alone.
     */
    private fun pixel(x: Int, y: Int): Color = rule.onNodeWithTag(TAG).captureToImage().toPixelMap()[x, y]

    /**
     * Maps a display point to the document through the document's current viewport.
     */
    private fun Document.documentAt(x: Double, y: Double) = viewport.toDocumentCoordinate(VPF.createDisplayCoordinate(x, y))

    private fun assertNear(expected: DocumentCoordinate, actual: DocumentCoordinate) {
        assertEquals(expected.x, actual.x, EPS)
        assertEquals(expected.y, actual.y, EPS)
    }

    /** Presses at the centre and moves by [steps] steps of (3, 2). */
    private fun drag(steps: Int = 10) = rule.onNodeWithTag(TAG).performTouchInput {
        // The centre of the 200x200 node is (100, 100). Ten steps add up to a move of (30, 20).
        down(center)
        repeat(steps) { moveBy(Offset(3f, 2f)) }
        up()
    }

    @Test
    fun showsImageFittedAndCentredAndRefitsOnResize() {
        val document = fittedRedImage()
        show(document)
        rule.runOnIdle {
            assertEquals(5.0, document.viewport.documentScaling, EPS)
            // The document centre (20, 10) lies on the view centre.
            assertNear(DocumentCoordinate(20.0, 10.0), document.documentAt(100.0, 100.0))
        }
        assertEquals(Color.Red, pixel(100, 100))
        // y 40 is above the image, which starts at y 50.
        assertNotEquals(Color.Red, pixel(100, 40))

        // At 400x400 the fit scale becomes min(400/40, 400/20) = 10, and the centre moves to (200,
        // 200).
        viewSize.value = DpSize(400.dp, 400.dp)
        rule.runOnIdle {
            assertEquals(10.0, document.viewport.documentScaling, EPS)
            assertNear(DocumentCoordinate(20.0, 10.0), document.documentAt(200.0, 200.0))
        }
    }

    @Test
    fun fitsPainterInsideGivenSizeAndSwapsIt() {
        val document = PainterDocument(fitInside = Size(10f, 20f), painter = image(40, 20, Color.Red))
        // The 40x20 painter is scaled by min(10/40, 20/20) = 0.25 to fit inside 10x20.
        assertEquals(Size(10f, 5f), document.renderSize)
        document.enableAutoFit()
        show(document)
        // The redraw counter is read before the swap, so the test can check that a single
        // increment follows.
        val before = rule.runOnIdle { document.redrawRequestState.value }

        // The new 20x40 painter fits inside 10x20 at scale 0.5. In the 200x200 view, a 10x20
        // render size gives a fit scale of min(20, 10) = 10.
        rule.runOnIdle { document.setPainter(image(20, 40, Color.Blue)) }
        rule.runOnIdle {
            assertEquals(Size(10f, 20f), document.renderSize)
            assertEquals(10.0, document.viewport.fitScale, EPS)
            assertEquals(before + 1, document.redrawRequestState.value)
        }
        assertEquals(Color.Blue, pixel(100, 100))
    }

    @Test
    fun dragScrollsAndTurnsAutoFitOff() {
        val document = fittedRedImage()
        show(document)
        val pressed = rule.runOnIdle { document.documentAt(100.0, 100.0) }

        drag()
        // Compose hands the gesture the centroid of the pointer's previous position, so the
        // document point under the press ends under the last step but one.
        rule.runOnIdle { assertNear(pressed, document.documentAt(127.0, 118.0)) }

        viewSize.value = DpSize(400.dp, 400.dp)
        // The scaling stays 5 instead of refitting to 10, which shows the drag turned auto-fit
        // off.
        rule.runOnIdle { assertEquals(5.0, document.viewport.documentScaling, EPS) }
    }

    @Test
    fun pinchZoomsAboutCentroidWithinMaxScale() {
        val document = fittedRedImage()
        // Caps the scaling at 2 times fit scale 5, which is 10.
        document.maxScale = 2.0
        show(document)
        val centroid = rule.runOnIdle { document.documentAt(60.0, 80.0) }

        rule.onNodeWithTag(TAG).performTouchInput {
            // The fingers spread from 50 to 110 pixels apart. That factor of 2.2 would reach 11
            // and is capped at 10.
            pinch(Offset(55f, 80f), Offset(5f, 80f), Offset(65f, 80f), Offset(115f, 80f), durationMillis = 400)
        }
        rule.runOnIdle {
            assertEquals(10.0, document.viewport.documentScaling, EPS)
            assertNear(centroid, document.documentAt(60.0, 80.0))
        }
    }

    @Test
    fun wheelZoomsAtPointer() {
        val document = fittedRedImage()
        show(document)
        val underPointer = rule.runOnIdle { document.documentAt(60.0, 80.0) }

        rule.onNodeWithTag(TAG).performMouseInput {
            moveTo(Offset(60f, 80f))
            // Three steps in and one out leave two steps of sqrt 2 each, so 5 becomes 10. The
            // point under the pointer stays put.
            scroll(-1f)
            scroll(-1f)
            scroll(-1f)
            scroll(1f)
        }
        rule.runOnIdle {
            assertEquals(10.0, document.viewport.documentScaling, EPS)
            assertNear(underPointer, document.documentAt(60.0, 80.0))
        }
    }

    @Test
    fun documentThatIsNotScalableScrollsOnDragAndRefitsOnPinchAndWheel() {
        val document = object : BoxDocument() {
            // A document that reports it cannot scale. The test expects drags to scroll it, and
            // pinch and wheel to bring it back to fit scale 5.
            override val isScalable = false
        }.apply { enableAutoFit() }
        show(document)
        // zoomIn is called before the gestures. The test then expects the pinch, and later the
        // wheel, to end at scaling 5.
        rule.runOnIdle { document.zoomIn() }
        val pressed = rule.runOnIdle { document.documentAt(100.0, 100.0) }

        drag()
        rule.runOnIdle { assertNear(pressed, document.documentAt(127.0, 118.0)) }
        rule.onNodeWithTag(TAG).performTouchInput {
            pinch(Offset(55f, 80f), Offset(5f, 80f), Offset(65f, 80f), Offset(115f, 80f))
        }
        rule.runOnIdle {
            assertEquals(5.0, document.viewport.documentScaling, EPS)
            document.zoomIn()
        }
        rule.onNodeWithTag(TAG).performMouseInput { scroll(-1f) }
        rule.runOnIdle { assertEquals(5.0, document.viewport.documentScaling, EPS) }
    }

    @Test
    fun moveHandlerIsOfferedEachMoveBeforeScrolling() {
        val document = fittedRedImage()
        // Switching this decides whether the handler consumes the moves of the next drag.
        var consume = true
        val gestureIds = mutableListOf<Int>()
        var lastMove: List<Float> = emptyList()
        val moveHandler = object : MoveHandler {
            override fun move(displayX: Float, displayY: Float, documentX: Float, documentY: Float, gestureId: Int): Boolean {
                gestureIds += gestureId
                lastMove = listOf(displayX, displayY, documentX, documentY)
                return consume
            }
        }
        show(document, moveHandler)
        val pressed = rule.runOnIdle { document.documentAt(100.0, 100.0) }

        drag()
        rule.runOnIdle {
            // While the handler consumes the moves, the document does not scroll at all.
            assertNear(pressed, document.documentAt(100.0, 100.0))
            val (displayX, displayY, documentX, documentY) = lastMove
            // The document coordinates the handler receives must match the viewport's mapping of
            // the display coordinates it receives.
            val expected = document.documentAt(displayX.toDouble(), displayY.toDouble())
            assertEquals(expected.x, documentX.toDouble(), EPS)
            assertEquals(expected.y, documentY.toDouble(), EPS)
        }
        val firstGesture = gestureIds.toSet()

        consume = false
        drag()
        rule.runOnIdle {
            // Once the handler returns false, the same drag scrolls the document as usual.
            assertNear(pressed, document.documentAt(127.0, 118.0))
            // Every move of one press carries the same id, and the second press gets an id that is
            // new.
            assertEquals(1, firstGesture.size)
            assertTrue(gestureIds.last() !in firstGesture)
        }
    }

    @Test
    fun swappedDocumentAndMoveHandlerTakeTheNextDrag() {
        val first = fittedRedImage()
        val second = fittedRedImage()
        // Holding the document in state makes the swap recompose DocView with the second document.
        val document = mutableStateOf(first)
        val moveHandler = mutableStateOf<MoveHandler?>(null)
        var offered = false
        rule.setContent {
            Box(Modifier.size(viewSize.value)) { DocView(document.value, moveHandler.value, modifier = Modifier.testTag(TAG)) }
        }
        val pressed = rule.runOnIdle { first.documentAt(100.0, 100.0) }
        drag()
        rule.runOnIdle { document.value = second }

        drag()
        rule.runOnIdle {
            assertNear(pressed, first.documentAt(127.0, 118.0))
            // Each document was scrolled by exactly one drag: the first before the swap, the
            // second after it.
            assertNear(pressed, second.documentAt(127.0, 118.0))
            moveHandler.value = object : MoveHandler {
                override fun move(displayX: Float, displayY: Float, documentX: Float, documentY: Float, gestureId: Int): Boolean {
                    offered = true
                    return true
                }
            }
        }
        // The handler set after composition is offered the moves of the next drag.
        drag()
        rule.runOnIdle { assertTrue(offered) }
    }

    @Test
    fun overlayDrawsInDocumentCoordinates() {
        val document = fittedRedImage()
        show(document, overlay = { drawRect(Color.Green, size = Size(4f, 4f)) })
        // document (0, 0) to (4, 4) is shown from (0, 50) to (20, 70)
        assertEquals(Color.Green, pixel(10, 60))
        // (25, 75) is outside the green square but inside the red image.
        assertEquals(Color.Red, pixel(25, 75))

        // zoomIn about (0, 50), where document (0, 0) is shown, scales by sqrt 2 to about 7.07.
        // The square then spans about 28.3 pixels, which covers (25, 75).
        rule.runOnIdle { document.zoomIn(VPF.createDisplayCoordinate(0.0, 50.0)) }
        assertEquals(Color.Green, pixel(25, 75))
    }

    @Test
    fun smallTouchSlopStartsDragsThatThePlatformSlopIgnores() {
        val document = fittedRedImage()
        val useDefaultTouchSlop = mutableStateOf(true)
        show(document, useDefaultTouchSlop = { useDefaultTouchSlop.value })
        val pressed = rule.runOnIdle { document.documentAt(100.0, 100.0) }

        // Two steps move the pointer by (6, 4). The test expects the default slop to ignore a move
        // that small.
        drag(steps = 2)
        rule.runOnIdle { assertNear(pressed, document.documentAt(100.0, 100.0)) }

        useDefaultTouchSlop.value = false
        drag(steps = 2)
        // With the small slop the same drag scrolls by one step of (3, 2).
        rule.runOnIdle { assertNear(pressed, document.documentAt(103.0, 102.0)) }
    }

    @Test
    fun callerControlsRedrawTheView() {
        val document = fittedRedImage()
        show(document)
        assertNotEquals(Color.Red, pixel(100, 40))
        val before = rule.runOnIdle { document.redrawRequestState.value }

        // About the centre at scale 5 times sqrt 2, the image is about 141 pixels high and spans y
        // 29.3 to 170.7, so y 40 turns red.
        rule.runOnIdle { document.zoomIn() }
        // Each zoom raises the redraw counter by exactly one.
        rule.runOnIdle { assertEquals(before + 1, document.redrawRequestState.value) }
        assertEquals(Color.Red, pixel(100, 40))
    }

    @Test
    fun ownDocumentIsShownFittedAndMapsBothWays() {
        val document = BoxDocument()
        document.enableAutoFit()
        show(document)
        assertEquals(Color.Red, pixel(100, 100))
        assertNotEquals(Color.Red, pixel(100, 40))

        rule.onNodeWithTag(TAG).performMouseInput {
            moveTo(Offset(60f, 80f))
            scroll(-1f)
        }
        rule.runOnIdle {
            val documentPoint = document.documentAt(30.0, 90.0)
            // One wheel step at (60, 80) zooms by sqrt 2.
            assertEquals(5.0 * sqrt(2.0), document.viewport.documentScaling, EPS)
            // Maps the viewport's document point back through the drawing matrix. This checks that
            // the viewport and the transform agree in both directions.
            val displayPoint = document.matrix.map(Offset(documentPoint.x.toFloat(), documentPoint.y.toFloat()))
            assertEquals(30f, displayPoint.x, 1e-3f)
            assertEquals(90f, displayPoint.y, 1e-3f)
        }
    }
}
