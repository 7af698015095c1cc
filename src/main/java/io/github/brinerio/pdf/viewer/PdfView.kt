package io.github.brinerio.pdf.viewer

import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import io.github.brinerio.pdf.core.PdfDocument
import io.github.brinerio.pdf.core.PdfPixelSize
import io.github.brinerio.pdf.core.PdfRenderRequest

private suspend fun loadPageImage(
    document: PdfDocument,
    pageIndex: Int,
    renderSize: PdfPixelSize,
): ImageBitmap {
    val page = document.get(pageIndex)
    val request = PdfRenderRequest(
        targetSize = renderSize,
    )
    // The platform bitmap is closed once converted, so the returned image must not depend on it.
    return page.render(request).use { bitmap ->
        bitmap.toComposeImageBitmap()
    }
}

private suspend fun AwaitPointerEventScope.awaitPdfTransformGesture(
    onTransformStarted: () -> Unit,
    onTransform: (Offset, Float) -> Unit,
    onTransformStopped: () -> Unit,
) {
    var started = false
    var transformed = false
    try {
        do {
            // Listens on the Initial pass so two-finger gestures are seen before child handlers
            // and can be consumed first.
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            val currentPressedPointers = event.changes.count { it.pressed }
            // Only two or more pressed pointers count as a transform; a single finger is left for
            // scrolling.
            val shouldTransform = currentPressedPointers >= 2
            if (shouldTransform) {
                if (!started) {
                    started = true
                    transformed = true
                    onTransformStarted()
                } else {
                    transformed = true
                }
                // The centroid uses previous positions, so zoom is anchored where the fingers were
                // before this event moved them.
                onTransform(event.calculateCentroid(useCurrent = false), event.calculateZoom())
            } else if (started) {
                started = false
                onTransformStopped()
            }
            // Once a multi-touch transform has happened, consume the rest of the gesture.
            if (transformed) {
                event.changes.forEach { it.consume() }
            }
        } while (event.changes.any { it.pressed })
    } finally {
        // Runs on cancellation too, so a started transform always gets a matching stop callback.
        if (started) {
            onTransformStopped()
        }
    }
}
