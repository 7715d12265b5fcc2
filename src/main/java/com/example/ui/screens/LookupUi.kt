package com.example.ui.screens

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.io.FileOutputStream

/** While visible, a dialog that can't be dismissed blocks the screen: a spinner and "$action $service…". */
@Composable
fun ProcessingOverlay(visible: Boolean, service: String, action: String) {
    if (!visible) return
    Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
        Row(Modifier.background(Color.White, RoundedCornerShape(18.dp)).padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(28.dp), color = Color(0xFF1565D8))
            Text("$action $service…", Modifier.padding(start = 16.dp), color = Color(0xFF0A1F44), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun DlFeeCards(loaded: Boolean, fee: String?) = IdFeeCards(loaded, fee)

/** Shares "$title\n$text" as plain text through the chooser. */
fun shareResultText(ctx: Context, title: String, text: String) {
    val i = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "$title\n$text")
    }
    ctx.startActivity(Intent.createChooser(i, "Share result"))
}

/** Writes the title and the text's lines to a one-page PDF in Downloads, then says so in a toast. */
fun saveResultPdf(ctx: Context, title: String, text: String) {
    val doc = PdfDocument()
    try {
        val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 20f; typeface = Typeface.DEFAULT_BOLD }
        page.canvas.drawText(title, 40f, 60f, p)
        p.textSize = 13f; p.typeface = Typeface.DEFAULT
        text.lines().forEachIndexed { i, ln -> page.canvas.drawText(ln, 40f, 100f + 20f * i, p) }
        doc.finishPage(page)
        val fileName = "${title.filter { it.isLetterOrDigit() }}-${System.currentTimeMillis()}.pdf"
        val out = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            ctx.contentResolver.openOutputStream(ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!)!!
        } else {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            FileOutputStream(File(dir, fileName))
        }
        out.use { doc.writeTo(it) }
        Toast.makeText(ctx, "PDF saved to Downloads", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(ctx, "PDF could not be saved", Toast.LENGTH_LONG).show()
    } finally {
        doc.close()
    }
}
