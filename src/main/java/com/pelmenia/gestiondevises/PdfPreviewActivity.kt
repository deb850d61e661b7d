/*
 * Previews a PDF from a URI and sends it through a share intent. Callers build the launching
 * intent with createIntent, which packs the URI, title, optional target package and optional
 * message as string extras that onCreate reads back. Sending goes straight to the named app when a
 * package is given, and otherwise opens the system chooser.
 */
package com.pelmenia.gestiondevises

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class PdfPreviewActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.getStringExtra(EXTRA_URI)?.let(Uri::parse)
        // A missing or blank title, such as "  ", falls back to the default subject and chooser
        // heading.
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "Envoyer le PDF" }
        val targetPackage = intent.getStringExtra(EXTRA_TARGET_PACKAGE)
        val previewText = intent.getStringExtra(EXTRA_PREVIEW_TEXT).orEmpty()

        // With no URI there is nothing to preview or send, so the activity finishes before setting
        // any content.
        if (uri == null) {
            finish()
            return
        }

        setContent {
            MaterialTheme {
                PdfPreviewScreen(
                    uri = uri,
                    onClose = ::finish,
                    onSend = { sendPdf(uri, title, targetPackage, previewText) }
                )
            }
        }
    }

    private fun sendPdf(uri: Uri, title: String, targetPackage: String?, previewText: String) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Putting the URI in clipData as well as EXTRA_STREAM lets the read-permission flag
            // apply to it.
            clipData = ClipData.newRawUri("GAV Devises PDF", uri)
            putExtra(Intent.EXTRA_SUBJECT, title)
            if (previewText.isNotBlank()) {
                putExtra(Intent.EXTRA_TEXT, previewText)
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (targetPackage != null) {
                `package` = targetPackage
            }
        }

        // A set package makes the intent explicit, so if no activity there handles it, the user is
        // told and nothing launches.
        if (targetPackage != null && shareIntent.resolveActivity(packageManager) == null) {
            Toast.makeText(this, "L’application demandée n’est pas installée.", Toast.LENGTH_LONG).show()
            return
        }

        if (targetPackage != null) {
            grantUriPermission(targetPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        startActivity(if (targetPackage == null) Intent.createChooser(shareIntent, title) else shareIntent)
    }

    companion object {
        private const val EXTRA_URI = "pdf_uri"
        private const val EXTRA_TITLE = "pdf_title"
        private const val EXTRA_TARGET_PACKAGE = "pdf_target_package"
        private const val EXTRA_PREVIEW_TEXT = "pdf_preview_text"

        fun createIntent(
            context: Context,
            uri: Uri,
            title: String,
            targetPackage: String?,
            previewText: String = ""
        ): Intent {
            // The URI travels as its string form and is parsed back in onCreate, and a null
            // targetPackage comes back as null.
            return Intent(context, PdfPreviewActivity::class.java).apply {
                putExtra(EXTRA_URI, uri.toString())
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_TARGET_PACKAGE, targetPackage)
                putExtra(EXTRA_PREVIEW_TEXT, previewText)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }
}
