/*
 * Builds a one-page vehicle details PDF from a JSON string and hands it to a share chooser.
 * makeVehiclePdf turns the fields into label and value rows, then wraps each value and the footer
 * note with wrapTxt. It adds up the wrapped line counts first, so the single page is created
 * exactly tall enough before anything is drawn. It then draws the header band, a QR code, the
 * vehicle number, the rows and the note. On Android Q and later the document is written to
 * Downloads through MediaStore and shared; on older versions it is closed unsaved.
 */
package com.example.ui.screens

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

// Text ko shabdon par tod kar maxW chaudai ki lines banata hai
private fun wrapTxt(p: Paint, s: String, maxW: Float): List<String> {
    // Greedy wrap: each word is appended while the measured line still fits, otherwise the current
    // line is flushed and the word starts a new one. A single word wider than maxW is never split,
    // so its line overflows. An empty s gives an empty list, because the only word is empty and
    // line stays empty.
    val res = mutableListOf<String>()
    var line = ""
    for (w in s.split(" ")) {
        val test = if (line.isEmpty()) w else "$line $w"
        if (p.measureText(test) <= maxW) {
            line = test
        } else {
            if (line.isNotEmpty()) res.add(line)
            line = w
        }
    }
    if (line.isNotEmpty()) res.add(line)
    return res
}

/**
 * Android ki PdfDocument se QR code ke saath ek vehicle details sheet banati hai,
 * Downloads folder me save karke share ka menu kholti hai.
 */
fun makeVehiclePdf(ctx: Context, vehicle: String, json: String) {
    // Held outside the try so that a failure after the document is made still closes it.
    var pdf: PdfDocument? = null
    try {
        // Malformed json throws here, before any document exists, so the catch only shows its
        // toast.
        val o = JSONObject(json)
        // Missing, null or blank fields show as "-".
        fun f(k: String) = optTrimmed(o, k).ifEmpty { "-" }

        // Rows are measured and drawn in this order; a row added here is sized by the height pass
        // and drawn by the loop below with no other change.
        val rows = listOf(
            "Name" to f("ownerName"),
            "S/W/D of" to f("fatherName"),
            "Address" to f("presentAddress"),
            "Chassis No." to f("chassis"),
            "Engine No." to f("engine"),
            "Maker Name" to f("maker"),
            "Model Name" to f("model"),
            "Registration Date" to f("regDate"),
            "Tax Valid Upto" to f("taxUpto"),
            "Vehicle Class" to f("vehClass"),
            "Vehicle Description" to f("category"),
            "Fuel Type" to f("fuel"),
            "Emission Norm" to f("norms"),
            "Color" to f("color"),
            "Seat Capacity" to f("seatCap"),
            "Standing Capacity" to f("standingCap"),
            "Financer" to f("financer"),
            "Insurance Company" to f("insuranceCompany"),
            "Insurance Policy No." to f("policyNo"),
            "Insurance Valid Upto" to f("insuranceUpto"),
            "Fitness Valid Upto" to f("fitUpTo"),
            "PUCC No." to f("puccNo"),
            "PUCC Valid Upto" to f("puccUpto"),
            "Registering Authority" to f("registeredAt"),
        )

        // The fixed x positions below (20 for labels, 400 for values, wrap widths 380 and 340) are
        // laid out against this 420-point width.
        val pageW = 420
        val brand = Color.rgb(0, 40, 120)
        val labelP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 12f }
        // Right alignment makes drawText's x the right edge of the text, so every value line ends
        // at x = 400.
        val valueP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = brand; textSize = 13f; textAlign = Paint.Align.RIGHT
        }
        val notePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY; textSize = 9.5f }
        val lineHeight = 16f
        // The note wraps at 380, the span between the 20-point margins; the timestamp is taken
        // when the PDF is built, formatted in the device locale.
        val noteLines = wrapTxt(
            notePaint,
            "Ye DigiToll ki jaankari sheet hai. Ye sarkari RC ya asli dastavez nahi hai. " +
                "Zaroori kaam ke liye asli RC dekhein. " +
                "Generated: " + SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date()),
            380f
        )
        // An empty value wraps to no lines, so it falls back to a single dash line to keep the row
        // height and drawing loop in step.
        val rowLines: List<List<String>> = rows.map { wrapTxt(valueP, it.second, 340f).ifEmpty { listOf("-") } }
        // Height pass: 52 for the header band plus 400 gives 452, the y where the row loop starts,
        // and each row adds 22 plus 16 per value line, matching the drawing loop. Example: 24
        // one-line rows add 24 × 38 = 912, so y = 1364.
        var y = 52f + 400f
        for (i in rows.indices) y += 22f + lineHeight * rowLines[i].size
        // Adds the gap before the note, 13 per note line and a bottom margin; with 3 note lines
        // the page is 1364 + 20 + 39 + 24 = 1447 points tall. If this sum and the drawing code
        // disagree, content is cut off or a blank strip is left.
        val totalH = (y + 20f + 13f * noteLines.size + 24f).toInt()

        // Stored in pdf at once so the catch can close it if anything below throws.
        val doc = PdfDocument().also { pdf = it }
        val page = doc.startPage(PdfDocument.PageInfo.Builder(pageW, totalH, 1).create())
        val canvas = page.canvas

        canvas.drawRect(0f, 0f, pageW.toFloat(), 52f, Paint().apply { color = brand })
        canvas.drawText(
            "DigiToll  -  Vehicle Details",
            20f,
            33f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 17f; typeface = Typeface.DEFAULT_BOLD }
        )

        // QR code — vehicle ka jaankari text encode karta hai
        val qrText = "DigiToll Vehicle Details\n${vehicle.trim().uppercase()}\n" +
            "${f("maker")} ${f("model")}\nInsurance: ${f("insuranceUpto")}\nFitness: ${f("fitUpTo")}"
        // Asking for a 1×1 size makes the writer return its natural matrix, one bit per module
        // plus the quiet zone; the scaling is done below.
        val qr = QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 1, 1)
        // Cell size is 280 divided by the matrix width, floored and at least 1. Example: a 33-wide
        // matrix gives 8-point cells, a 264-point code at x = (420 − 264) / 2 = 78, spanning y 72
        // to 336, above the vehicle number at 392.
        val cell = (280f / qr.width).toInt().coerceAtLeast(1).toFloat()
        val qrX = (pageW - qr.width * cell) / 2f
        val qrY = 72f
        val qrPaint = Paint().apply { color = Color.BLACK }
        // Each set bit is drawn as a filled square; unset bits stay page background.
        for (x in 0 until qr.width) for (yy in 0 until qr.height) {
            if (qr.get(x, yy)) canvas.drawRect(qrX + x * cell, qrY + yy * cell,
                qrX + (x + 1) * cell, qrY + (yy + 1) * cell, qrPaint)
        }

        // Vehicle number QR ke niche
        canvas.drawText(
            vehicle.trim().uppercase(),
            pageW / 2f, 392f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 20f; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
        )
        canvas.drawText(
            "Owner Details",
            20f, 428f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 16f; typeface = Typeface.DEFAULT_BOLD }
        )
        canvas.drawLine(20f, 436f, 400f, 436f, Paint().apply { color = Color.LTGRAY; strokeWidth = 1f })

        var lineY = 452f
        // The label sits on the baseline at lineY, and value lines start 17 below it, stepping 16;
        // the advance of 22 + 16 × lines must match the height pass.
        rows.forEachIndexed { i, (label, _) ->
            canvas.drawText(label, 20f, lineY, labelP)
            rowLines[i].forEachIndexed { j, ln ->
                canvas.drawText(ln, 400f, lineY + 17f + lineHeight * j, valueP)
            }
            lineY += 22f + lineHeight * rowLines[i].size
        }
        // The divider sits 8 above where the next row would start, and the note begins 14 below
        // that row position.
        canvas.drawLine(20f, lineY - 8f, 400f, lineY - 8f, Paint().apply { color = Color.LTGRAY; strokeWidth = 1f })
        lineY += 14f
        for (ln in noteLines) {
            canvas.drawText(ln, 20f, lineY, notePaint); lineY += 13f
        }

        // The page must be finished before the document is written or closed.
        doc.finishPage(page)

        // MediaStore.Downloads exists only from API 29, so older devices get no saved file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The display name comes from the trimmed, upper-cased vehicle number.
            val fname = "${vehicle.trim().uppercase()}.digitoll-details.pdf"
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fname)
                put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            // A null insert or stream throws here; the catch closes the document and shows the
            // failure toast.
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
            // use closes the stream before the document is closed on the next line.
            ctx.contentResolver.openOutputStream(uri)!!.use { doc.writeTo(it) }
            doc.close()
            Toast.makeText(ctx, "PDF Downloads me save ho gayi", Toast.LENGTH_LONG).show()
            // The read grant lets the receiving app open the content uri; NEW_TASK on the chooser
            // lets ctx be a non-activity context.
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            ctx.startActivity(Intent.createChooser(shareIntent, "PDF share karein").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            // Nothing is written on this path; the document is released before the toast.
            doc.close()
            Toast.makeText(ctx, "Is phone par PDF save nahi ho sakti", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // Closing twice is harmless; a page left open by a drawing failure makes close throw.
        runCatching { pdf?.close() }
        Toast.makeText(ctx, "PDF nahi ban payi", Toast.LENGTH_LONG).show()
    }
}
