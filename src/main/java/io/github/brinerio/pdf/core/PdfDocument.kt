/*
 * Loads a PDF with PDFBox once, keeps each page's crop box for sizing, and renders pages on the IO
 * dispatcher into bitmaps scaled to fit a requested pixel size. Pages reach the document's shared
 * renderer and boxes through the inner class, and every render locks that one renderer. Closing a
 * PdfBitmap flushes its image.
 */
package io.github.brinerio.pdf.core

import java.awt.image.BufferedImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer

public class PdfDocument(file: File) {
    private val document = Loader.loadPDF(file)
    private val renderer = PDFRenderer(document)
    private val boxes = document.pages.map { it.cropBox }

    public val pageCount: Int get() = boxes.size

    public fun get(pageIndex: Int): PdfPage = PdfPage(pageIndex)

    public inner class PdfPage internal constructor(private val pageIndex: Int) {
        public val width: Float = boxes[pageIndex].width
        public val height: Float = boxes[pageIndex].height

        public suspend fun render(request: PdfRenderRequest): PdfBitmap = withContext(Dispatchers.IO) {
            // Takes the smaller ratio so the whole page fits inside the target: a 300x300 target
            // on a 600x800 page gives min(0.5, 0.375) = 0.375.
            val scale = minOf(request.targetSize.width / width, request.targetSize.height / height)
            // PDFBox may not draw two pages of one document at once.
            PdfBitmap(synchronized(renderer) { renderer.renderImage(pageIndex, scale) })
        }
    }
}

public class PdfBitmap(public val image: BufferedImage) : AutoCloseable {
    override fun close(): Unit = image.flush()
}

public data class PdfPixelSize(public val width: Int, public val height: Int)

public data class PdfRenderRequest(public val targetSize: PdfPixelSize)

public class PdfSearchMatch
