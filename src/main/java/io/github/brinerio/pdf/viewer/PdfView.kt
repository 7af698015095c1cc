/*
 * Shows each page of a PdfDocument in a LazyColumn that can be pinch-zoomed and panned in both
 * directions. A detector on the Initial pointer pass turns two-finger movement into new zoom,
 * scrollX and list offsets, keeping the point under the fingers still. Pages are laid out at zoom
 * times the viewport width and shifted left by scrollX. Bitmaps are rendered at renderZoom, which
 * only catches up to zoom when a pinch ends, so during a pinch the old bitmap is stretched.
 */
package io.github.brinerio.pdf.viewer

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.*
import androidx.compose.ui.input.pointer.*
import androidx.compose.ui.layout.*
import androidx.compose.ui.unit.*
import io.github.brinerio.pdf.core.*
import kotlin.math.roundToInt

@Composable
public fun PdfView(document: PdfDocument, modifier: Modifier = Modifier) {
    // zoom drives layout on every frame, while renderZoom drives bitmap size and changes once per
    // pinch, so pages are not re-rendered for each frame.
    var zoom by remember { mutableFloatStateOf(1f) }
    var renderZoom by remember { mutableFloatStateOf(1f) }
    var scrollX by remember { mutableFloatStateOf(0f) }
    val listState = rememberLazyListState()
    BoxWithConstraints(modifier.clipToBounds().pointerInput(Unit) {
        awaitEachGesture {
            awaitPdfTransformGesture(
                onTransformStarted = {},
                onTransform = { centroid, zoomChange ->
                    val newZoom = (zoom * zoomChange).coerceIn(1f, 5f)
                    val growth = newZoom / zoom
                    zoom = newZoom
                    scrollX = (growth * (scrollX + centroid.x) - centroid.x).coerceIn(0f, size.width * (newZoom - 1))
                    val offsetY = growth * (listState.firstVisibleItemScrollOffset + centroid.y) - centroid.y
                    listState.requestScrollToItem(listState.firstVisibleItemIndex, offsetY.roundToInt())
                },
                onTransformStopped = { renderZoom = zoom },
            )
        }
    }) {
        val metrics = PdfViewLayoutMetrics(
            viewportWidth = constraints.maxWidth,
            viewportHeight = constraints.maxHeight,
            displayedPageWidth = (constraints.maxWidth * zoom).roundToInt(),
            pagePadding = 8,
        )
        val renderWidth = (metrics.viewportWidth * renderZoom).roundToInt()
        val horizontal = rememberScrollableState { delta ->
            val old = scrollX
            // A positive delta (a drag to the right) lowers scrollX, and the return value is the
            // amount actually consumed, so at a clamped edge it reports less.
            scrollX = (old - delta).coerceIn(0f, (metrics.displayedPageWidth - metrics.viewportWidth).toFloat())
            old - scrollX
        }
        LazyColumn(Modifier.scrollable(horizontal, Orientation.Horizontal), listState) {
            items(document.pageCount) { pageIndex ->
                val page = document.get(pageIndex)
                val aspect = page.height / page.width
                // Keyed on renderWidth, so a page reloads only when renderZoom changes. Until
                // loading finishes, the box is empty but already sized.
                val image by produceState<ImageBitmap?>(null, renderWidth) {
                    value = loadPageImage(document, pageIndex, PdfPixelSize(renderWidth, (renderWidth * aspect).roundToInt()))
                }
                val height = (metrics.displayedPageWidth * aspect).roundToInt()
                // The child is measured at the zoomed width, but the row reports only the
                // available width. Placing the child at -scrollX slides the wider page left to
                // show the panned slice, and pagePadding adds a gap below each page.
                Box(Modifier.layout { measurable, constraints ->
                    val placeable = measurable.measure(Constraints.fixed(metrics.displayedPageWidth, height))
                    layout(constraints.maxWidth, height + metrics.pagePadding) {
                        placeable.place(-scrollX.roundToInt(), 0)
                    }
                }) {
                    image?.let { Image(it, "Page ${pageIndex + 1}", Modifier.matchParentSize(), contentScale = ContentScale.FillBounds) }
                }
            }
        }
    }
}

private suspend fun loadPageImage(
    document: PdfDocument,
    pageIndex: Int,
    renderSize: PdfPixelSize,
): ImageBitmap {
    val page = document.get(pageIndex)
    val request = PdfRenderRequest(
        targetSize = renderSize,
    )
    // use closes the PdfBitmap after conversion, including when the conversion throws.
    return page.render(request).use { bitmap ->
        bitmap.toComposeImageBitmap()
    }
}

internal fun PdfBitmap.toComposeImageBitmap(): ImageBitmap = image.toComposeImageBitmap()

private suspend fun AwaitPointerEventScope.awaitPdfTransformGesture(
    onTransformStarted: () -> Unit,
    onTransform: (Offset, Float) -> Unit,
    onTransformStopped: () -> Unit,
) {
    var started = false
    var transformed = false
    try {
        do {
            // The Initial pass sees events before the LazyColumn does, so consuming them here
            // keeps the list from scrolling at the same time.
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            val currentPressedPointers = event.changes.count { it.pressed }
            val shouldTransform = currentPressedPointers >= 2
            if (shouldTransform) {
                transformed = true
                if (!started) {
                    started = true
                    onTransformStarted()
                }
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
        // This also runs when the gesture is cancelled, so renderZoom still catches up to zoom.
        if (started) {
            onTransformStopped()
        }
    }
}
