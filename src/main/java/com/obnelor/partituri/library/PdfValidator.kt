package com.obnelor.partituri.library

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/** Decides whether an imported file may go on the shelf. */
fun interface PdfValidator {
    fun isValid(file: File): Boolean
}

/** Valid when PdfRenderer opens the file and finds pages; a password-protected file fails to open. */
class RendererPdfValidator : PdfValidator {
    override fun isValid(file: File): Boolean = try {
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd -> PdfRenderer(fd).use { it.pageCount > 0 } }
    } catch (e: Exception) {
        false
    }
}
