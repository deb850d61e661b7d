/*
 * Previews a PDF given by content URI as a scrolling list of page images, with Close and Send
 * buttons. produceState runs renderPdfPages on the IO dispatcher and restarts when the URI
 * changes. The outcome is wrapped in a Result, so an exception from opening or rendering ends in
 * an error message rather than a crash. renderPdfPages opens each page in turn, draws it into a
 * bitmap twice the page size in points, and keeps every bitmap.
 */
package com.pelmenia.gestiondevises

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.FileNotFoundException

/** Pixels per PDF point in the preview, so small report text stays readable. */
private const val PREVIEW_SCALE = 2

/**
 * Shows every page of the PDF as a picture, with Close and Send buttons. Pages are rendered off
 * the main thread; a PDF that cannot be opened shows a message instead.
 */
@Composable
fun PdfPreviewScreen(uri: Uri, onClose: () -> Unit, onSend: () -> Unit) {
    val context = LocalContext.current
    // null while the pages are being rendered
    val pages by produceState<Result<List<PdfPagePreview>>?>(null, uri) {
        // runCatching also catches the FileNotFoundException thrown below when the resolver
        // returns no descriptor.
        value = withContext(Dispatchers.IO) { runCatching { renderPdfPages(context, uri) } }
    }
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            val result = pages
            when {
                // Loading text and error text take the weight so the buttons stay pinned at the
                // bottom.
                result == null -> Text("Chargement du PDF…", modifier = Modifier.weight(1f))
                result.isFailure -> Text("Impossible d’ouvrir le PDF.", color = Red, modifier = Modifier.weight(1f))
                else -> LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // getOrThrow cannot throw here because the failure branch above was already
                    // taken.
                    items(result.getOrThrow()) { page ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("Page ${page.pageIndex + 1} / ${page.pageCount}", fontWeight = FontWeight.SemiBold)
                            Image(
                                bitmap = remember(page) { page.bitmap.asImageBitmap() },
                                contentDescription = "Page ${page.pageIndex + 1}",
                                modifier = Modifier.fillMaxWidth(),
                                contentScale = ContentScale.FillWidth
                            )
                        }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onClose, modifier = Modifier.weight(1f)) { Text("Fermer") }
                Button(onClick = onSend, modifier = Modifier.weight(1f)) { Text("Envoyer") }
            }
        }
    }
}

private fun renderPdfPages(context: Context, uri: Uri): List<PdfPagePreview> {
    // A null descriptor becomes FileNotFoundException so every open failure lands in the same
    // Result failure.
    val descriptor = context.contentResolver.openFileDescriptor(uri, "r") ?: throw FileNotFoundException(uri.toString())
    // Closing the renderer also closes the descriptor.
    return PdfRenderer(descriptor).use { renderer ->
        List(renderer.pageCount) { index ->
            renderer.openPage(index).use { page ->
                val bitmap = Bitmap.createBitmap(page.width * PREVIEW_SCALE, page.height * PREVIEW_SCALE, Bitmap.Config.ARGB_8888)
                // A new bitmap is transparent, so it is painted white first; otherwise a page
                // without its own background shows through to the surface.
                bitmap.eraseColor(Color.WHITE)
                // With a null clip and transform the page is scaled to fill the bitmap. For
                // example, a 595 × 842 point page becomes 1190 × 1684 pixels.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // Each page is closed by use before the next opens, since PdfRenderer allows only
                // one open page at a time.
                PdfPagePreview(bitmap, index, renderer.pageCount)
            }
        }
    }
}
