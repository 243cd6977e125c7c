package de.zalrarix.mpdocview.core

/**
 * Handles moves of the document's content, e.g. form fields, before the view scrolls.
 *
 * Implemented by the caller of the library and handed to the view.
 */
interface MoveHandler {

    /**
     * Called for each move of a drag gesture.
     *
     * @param displayX The pointer's x position in display coordinates.
     * @param displayY The pointer's y position in display coordinates.
     * @param documentX The pointer's x position in document coordinates.
     * @param documentY The pointer's y position in document coordinates.
     * @param gestureId An id that changes with each new press.
     * @return `true` if the move was consumed, in which case the view does not scroll.
     */
    fun move(displayX: Float, displayY: Float, documentX: Float, documentY: Float, gestureId: Int): Boolean
}
