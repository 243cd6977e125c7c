/*
 * Unit tests for Viewport's pure mapping. A fitted viewport of known numbers is built, and each
 * test checks display to document mapping after fitting, moving the reference points or scaling
 * about a pivot. Results are compared against the unchanged viewport at the same display point.
 */
package de.zalrarix.mpdocview.core.viewport

import org.junit.Assert.assertEquals
import org.junit.Test

class ViewportTest {

    /** A 200x100 document in a 400x400 display, fitted: scaling 2, document centre (100, 50) at (200, 200). */
    private val fitted = VPF.createViewport()
        .withBounds(displayBounds = VPF.createDisplayBounds(0.0, 400.0, 0.0, 400.0))
        .withBounds(documentBounds = VPF.createDocumentBounds(0.0, 200.0, 0.0, 100.0))
        .withFitCenteredInsideDisplayBounds()

    private fun Viewport.documentAt(x: Double, y: Double) = toDocumentCoordinate(VPF.createDisplayCoordinate(x, y))

    @Test
    fun fitsCentredAndStaysFiniteWithoutBounds() {
        // The fit scale is min(400/200, 400/100) = 2.
        assertEquals(2.0, fitted.fitScale, 0.0)
        assertEquals(2.0, fitted.documentScaling, 0.0)
        assertEquals(DocumentCoordinate(100.0, 50.0), fitted.documentAt(200.0, 200.0))
        // Document (0, 0) lies at display (200 - 100*2, 200 - 50*2) = (0, 100).
        assertEquals(DocumentCoordinate(0.0, 0.0), fitted.documentAt(0.0, 100.0))

        val empty = VPF.createViewport()
        // With zero-sized bounds both ratios are 0/0, which is not finite, so fitScale falls back
        // to 1.
        assertEquals(1.0, empty.fitScale, 0.0)
        val zoomed = empty.withFitCenteredInsideDisplayBounds().withDocumentScaling(2.0, empty.displayCoordinateFor(empty.normalizedDisplayCenter))
        // With empty bounds both reference points sit at (0, 0). At scaling 2, display (10, 10)
        // maps to document 10/2 = 5.
        assertEquals(DocumentCoordinate(5.0, 5.0), zoomed.documentAt(10.0, 10.0))
    }

    @Test
    fun bothRefPointsKeepTheViewAndDisplayRefPointScrolls() {
        val anchored = fitted.withBothRefPoints(VPF.createDisplayCoordinate(40.0, 60.0))
        assertEquals(fitted.documentAt(300.0, 300.0), anchored.documentAt(300.0, 300.0))

        // Moving the display reference point from (40, 60) to (50, 40) shifts the whole document
        // by (10, -20).
        val scrolled = anchored.withTransforms(displayRefPoint = VPF.createDisplayCoordinate(50.0, 40.0))
        assertEquals(fitted.documentAt(40.0, 60.0), scrolled.documentAt(50.0, 40.0))
    }

    @Test
    fun scalingKeepsThePivot() {
        val pivot = VPF.createDisplayCoordinate(100.0, 300.0)
        val zoomed = fitted.withDocumentScaling(8.0, pivot)
        assertEquals(8.0, zoomed.documentScaling, 0.0)
        assertEquals(fitted.documentAt(100.0, 300.0), zoomed.documentAt(100.0, 300.0))
        // At scaling 8, eight display pixels span one document unit.
        assertEquals(fitted.documentAt(100.0, 300.0).x + 1.0, zoomed.documentAt(108.0, 300.0).x, 1e-12)
    }
}
