/*
 * Pairs a search match with its page index, which must not be negative.
 */
package io.github.brinerio.pdf.viewer

import io.github.brinerio.pdf.core.PdfSearchMatch

public data class PdfViewSearchResult(
    public val pageIndex: Int,
    public val match: PdfSearchMatch,
) {
    init {
        require(pageIndex >= 0) { "pageIndex must be non-negative" }
    }
}
