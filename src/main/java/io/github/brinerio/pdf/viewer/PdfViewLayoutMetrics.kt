/*
 * Holds the pixel sizes PdfView lays out and clamps pages with, and rejects zero or negative sizes
 * at construction, so a collapsed viewport fails early.
 */
package io.github.brinerio.pdf.viewer

internal data class PdfViewLayoutMetrics(
    val viewportWidth: Int,
    val viewportHeight: Int,
    val displayedPageWidth: Int,
    val pagePadding: Int,
) {
    init {
        require(viewportWidth > 0) { "viewportWidth must be positive" }
        require(viewportHeight > 0) { "viewportHeight must be positive" }
        require(displayedPageWidth > 0) { "displayedPageWidth must be positive" }
        require(pagePadding >= 0) { "pagePadding must be non-negative" }
    }
}
