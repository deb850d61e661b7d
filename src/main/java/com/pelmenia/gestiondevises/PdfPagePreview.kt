/*
 * Holds one rendered PDF page bitmap with its index and the document's page count.
 */
package com.pelmenia.gestiondevises

import android.graphics.Bitmap

data class PdfPagePreview(
    val bitmap: Bitmap,
    val pageIndex: Int,
    val pageCount: Int
)
