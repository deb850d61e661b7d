// Stands in for android.graphics.pdf.PdfRenderer (and its Page) under Robolectric, which cannot
// render PDFs: PDFBox (org.apache.pdfbox:pdfbox) loads the document and draws its pages.
package com.pelmenia.gestiondevises.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.image.BufferedImage
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    internal lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        // No check that the previous page was closed; the platform throws IllegalStateException
        // while one is open.
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index)
        )
    }

    /** Like the platform, closing the renderer closes the descriptor it was given. */
    @Implementation
    fun close() {
        document.close()
        input.close()
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = 0

    @Implementation
    fun __constructor__(owner: PdfRenderer, index: Int) {
        renderer = Shadow.extract(owner)
        this.index = index
    }

    @Implementation
    fun getIndex(): Int = index

    @Implementation
    fun getWidth(): Int = renderer.document.getPage(index).mediaBox.width.toInt()

    @Implementation
    fun getHeight(): Int = renderer.document.getPage(index).mediaBox.height.toInt()

    /** Draws the whole page scaled to the bitmap (clip and transform are not supported). */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        // destClip, transform and renderMode are ignored; the platform applies them and rejects
        // bitmaps that are not ARGB_8888.
        val width = destination.width
        val height = destination.height
        val page = PDFRenderer(renderer.document).renderImage(index, width / getWidth().toFloat())
        val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val graphics = scaled.createGraphics()
        graphics.drawImage(page, 0, 0, width, height, null)
        graphics.dispose()
        destination.setPixels(scaled.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height)
    }

    /**
     * Does nothing, so the page stays usable; the platform's close releases it, and later calls
     * throw.
     */
    @Implementation
    fun close() {
    }
}
