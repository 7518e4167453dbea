/*
 * Stand-in for Android's PDF writer (android.graphics.pdf.PdfDocument) under Robolectric, whose
 * native part is missing there: a Robolectric shadow that gives each started page a Canvas of the
 * page's size (drawn at twice the resolution), keeps what was drawn at finishPage, and writes a
 * real PDF through Apache PDFBox, one page per finished page at the page's size.
 */
package com.obnelor.partituri.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

private const val SCALE = 2

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = ArrayList<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Bitmap? = null

    @Implementation
    protected fun __constructor__() = Unit

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(current == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        current = bitmap
        val canvas = Canvas(bitmap).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        pages += page.info to checkNotNull(current) { "no current page" }
        current = null
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { doc ->
            for ((info, bitmap) in pages) {
                val box = PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat())
                val page = PDPage(box)
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    it.drawImage(LosslessFactory.createFromImage(doc, bitmap.toImage()), 0f, 0f, box.width, box.height)
                }
            }
            doc.save(out)
        }
    }

    @Implementation
    protected fun close() {
        pages.clear()
        current = null
    }
}
