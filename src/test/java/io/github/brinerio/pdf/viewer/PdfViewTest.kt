/*
 * Checks that pinching out on PdfView widens the drawn page, using a blank one-page PDF written to
 * a temp file and comparing the page node's width before and after.
 */
package io.github.brinerio.pdf.viewer

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import io.github.brinerio.pdf.core.PdfDocument
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class PdfViewTest {
    @Test
    fun pinchWidensDrawnPage() = runComposeUiTest {
        val file = File.createTempFile("pages", ".pdf")
        PDDocument().use { it.addPage(PDPage()); it.save(file) }
        val document = PdfDocument(file)
        setContent { PdfView(document) }
        waitUntilExactlyOneExists(hasContentDescription("Page 1"), timeoutMillis = 10_000)
        val page = onNodeWithContentDescription("Page 1")
        val width = page.fetchSemanticsNode().size.width
        // Both fingers start 9 px either side of the center and move out to the left and right
        // edges, spreading apart to zoom in.
        page.performTouchInput { pinch(center - Offset(9f, 0f), centerLeft, center + Offset(9f, 0f), centerRight) }
        assertTrue(page.fetchSemanticsNode().size.width > width)
    }
}
