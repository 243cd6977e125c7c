/*
 * Desktop entry point. It decodes the image file named by the first argument and wraps it in a
 * PainterDocument with auto-fit on. It then shows that document in a DocView that fills one
 * window.
 */
package de.zalrarix.mpdocview.example

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import de.zalrarix.mpdocview.compose.DocView
import de.zalrarix.mpdocview.compose.PainterDocument
import org.jetbrains.skia.Image
import java.io.File

/** Opens a window that shows the image file named by the first argument, fitted. */
fun main(args: Array<String>) {
    // Skia decodes the file's bytes, and the result is converted into a Compose bitmap for the
    // painter.
    val image = Image.makeFromEncoded(File(args[0]).readBytes()).toComposeImageBitmap()
    val document = PainterDocument(painter = BitmapPainter(image))
    // With auto-fit on, the image is refitted each time the window is resized.
    document.enableAutoFit()
    application {
        Window(onCloseRequest = ::exitApplication, title = "DocView example") {
            DocView(document)
        }
    }
}
