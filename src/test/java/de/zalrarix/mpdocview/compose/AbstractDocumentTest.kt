/*
 * Unit tests for the zoom API of a document, run on BoxDocument without any view: a 40x20 box in a
 * 200x200 display, so every expected scaling is a multiple of fit scale 5. Going by the expected
 * values, minScale and maxScale are factors of the fit scale.
 */
package de.zalrarix.mpdocview.compose

import androidx.compose.ui.geometry.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.math.sqrt

class AbstractDocumentTest {

    /** The caller's 40x20 box in a 200x200 display: fit scale 5. */
    private val document = BoxDocument().apply { setDisplaySize(Size(200f, 200f)) }

    private fun assertScaling(expected: Double) = assertEquals(expected, document.viewport.documentScaling, 1e-9)

    @Test
    fun minAndMaxScaleRefuseValuesOutOfOrder() {
        // The defaults behave as 1..5, so a minimum of 6 or 0 and a maximum of 0.5 are rejected.
        // Raising the maximum to 10 first is what lets the minimum become 6.
        assertThrows(IllegalArgumentException::class.java) { document.minScale = 6.0 }
        assertThrows(IllegalArgumentException::class.java) { document.maxScale = 0.5 }
        assertThrows(IllegalArgumentException::class.java) { document.minScale = 0.0 }
        document.maxScale = 10.0
        document.minScale = 6.0
        assertEquals(6.0, document.minScale, 0.0)
    }

    @Test
    fun zoomClampsToBothLimitsAndZoomInOutToOneSideEach() {
        // zoom(100.0) is clamped to 25, five times the fit scale. zoom(0.001) is clamped to 5, the
        // fit scale itself.
        document.zoom(100.0)
        assertScaling(25.0)
        document.zoom(0.001)
        assertScaling(5.0)

        // limits 10..50: zoomIn may stay below the minimum, zoomOut is lifted to it
        document.maxScale = 10.0
        document.minScale = 2.0
        // zoomIn multiplies by sqrt 2: 5 becomes about 7.07, though that is under the new minimum
        // 10. zoomOut divides back to 5, which is then lifted to 10.
        document.zoomIn()
        assertScaling(5.0 * sqrt(2.0))
        document.zoomOut()
        assertScaling(10.0)

        document.zoomInMaxScale()
        assertScaling(50.0)
        document.zoomIn()
        assertScaling(50.0)
        document.zoomOutMinScale()
        assertScaling(10.0)
    }

    @Test
    fun toggleZoomsToMaxBelowTheMidpointAndRefitsAboveIt() {
        // midpoint of 5..25 is 15
        document.zoom(2.9)
        document.toggleZoomOnMinMaxScale()
        assertScaling(25.0)

        // zoomOut takes 25 to about 17.68, which is above the midpoint 15, so the toggle refits to
        // 5.
        document.zoomOut()
        document.toggleZoomOnMinMaxScale()
        assertScaling(5.0)
        // refitting left auto-fit on
        document.setDisplaySize(Size(400f, 400f))
        assertScaling(10.0)
    }

    @Test
    fun zoomTurnsAutoFitOff() {
        document.enableAutoFit()
        document.zoom(2.0)
        document.setDisplaySize(Size(400f, 400f))
        assertScaling(10.0)
    }
}
