/*
 * Stand-in for Android's PDF renderer (android.graphics.pdf.PdfRenderer and its Page) under
 * Robolectric, whose native part is missing there: a Robolectric shadow that hands the work on to
 * Apache PDFBox. It opens the file behind the descriptor, gives the page count and each page's size
 * in points, and renders a page scaled to the given Bitmap. As on a device, a password-protected
 * file throws SecurityException and a file that isn't a PDF throws IOException.
 */
package com.obnelor.partituri.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    internal lateinit var document: PDDocument
    private lateinit var input: ParcelFileDescriptor

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        document = try {
            Loader.loadPDF(bytes)
        } catch (e: InvalidPasswordException) {
            throw SecurityException("password required or incorrect password", e)
        }
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() {
        document.close()
        input.close()
    }

    @org.robolectric.annotation.RealObject
    private lateinit var realRenderer: PdfRenderer
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
    }

    private val box get() = owner.document.getPage(index).cropBox

    @Implementation
    protected fun getWidth(): Int = box.width.toInt()

    @Implementation
    protected fun getHeight(): Int = box.height.toInt()

    /** Draws the page over the bitmap's pixels, scaled to fill the bitmap. */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val w = destination.width
        val h = destination.height
        val image = destination.toImage()
        // PDFBox clears the page area first, so the page is drawn apart and laid over the pixels.
        val page = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = page.createGraphics()
        g.background = java.awt.Color(0, 0, 0, 0)
        PDFRenderer(owner.document).renderPageToGraphics(index, g, w / box.width, h / box.height)
        g.dispose()
        image.createGraphics().apply { drawImage(page, 0, 0, null); dispose() }
        destination.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
    }

    @Implementation
    protected fun close() = Unit
}

/** The bitmap's pixels as an ARGB image, for PDFBox and AWT. */
internal fun Bitmap.toImage(): BufferedImage {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { it.setRGB(0, 0, width, height, pixels, 0, width) }
}
