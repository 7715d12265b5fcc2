/*
 * Draws a one-page vehicle details report from a JSON object onto an Android PdfDocument canvas
 * and saves it to the public Downloads folder. makeAdvDetailsPdf paints a gradient header holding
 * the registration string and a status pill, then a mobile-number card, then up to four labelled
 * sections. The sections are drawn by a local drawSection that moves a shared y cursor, and
 * advWrap breaks long values into lines that fit the value column. On Android Q and later the file
 * is written through MediaStore and its Uri is kept in advLastDetailsUri; on older versions a File
 * is written directly.
 */
package com.example.ui.screens

import android.content.ContentValues
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** MediaStore Uri of the most recently saved details PDF. */
var advLastDetailsUri: Uri? = null

/**
 * Wraps greedily: breakText counts how many characters fit in maxW, then the cut moves back to
 * just after the last space before that count so words stay whole; with no earlier space the word
 * is cut mid-way. Example: "AB CD" where 4 characters fit gives n=4, lastIndexOf(' ', 3)=2, n=3,
 * so the lines are "AB" then "CD". Blank input gives an empty list.
 */
private fun advWrap(t: String, p: Paint, maxW: Float): List<String> {
    val o = ArrayList<String>()
    var rest = t.trim()
    while (rest.isNotEmpty()) {
        var n = p.breakText(rest, true, maxW, null)
        // If not even one character fits, the loop stops rather than spinning, and the remaining
        // text is dropped.
        if (n <= 0) break
        if (n < rest.length) {
            val sp = rest.lastIndexOf(' ', n - 1)
            if (sp > 0) n = sp + 1
        }
        o.add(rest.substring(0, n).trim())
        rest = rest.substring(n).trim()
    }
    return o
}

/**
 * A missing or null key yields an empty string, which drawSection treats as a row to hide.
 */
internal fun optTrimmed(obj: org.json.JSONObject, key: String): String = (if (obj.isNull(key)) "" else obj.optString(key)).trim()

/**
 * Renders a styled reference PDF of the fetched vehicle details to the
 * public Downloads folder. Returns true on success.
 */
fun makeAdvDetailsPdf(ctx: Context, rc: String, d: org.json.JSONObject?): Boolean {
    // Null data returns false before a PdfDocument is created, so there is nothing to close.
    if (d == null) return false
    val doc = PdfDocument()
    try {
        // Every coordinate below is a fixed position on this single 595 by 842 page.
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
        val page = doc.startPage(pageInfo)
        val cv = page.canvas
        val pt = Paint(Paint.ANTI_ALIAS_FLAG)

        cv.drawColor(AndroidColor.WHITE)

        // ---- Header with gradient ----
        pt.shader = LinearGradient(
            0f,
            0f,
            595f,
            0f,
            AndroidColor.rgb(11, 31, 77),
            AndroidColor.rgb(30, 107, 240),
            Shader.TileMode.CLAMP
        )
        cv.drawRect(0f, 0f, 595f, 128f, pt)
        // The shader must be cleared here, or later fills would paint the gradient instead of the
        // chosen colour.
        pt.shader = null

        pt.color = AndroidColor.WHITE
        pt.alpha = 200
        pt.textSize = 11f
        pt.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        pt.letterSpacing = 0.18f
        cv.drawText("VEHICLE REGISTRATION DETAILS", 32f, 38f, pt)
        pt.letterSpacing = 0f
        pt.alpha = 255

        pt.color = AndroidColor.WHITE
        // The box is filled first and then stroked with the same rect, so the outline sits on top
        // of the fill.
        cv.drawRoundRect(RectF(32f, 52f, 320f, 108f), 10f, 10f, pt)
        pt.style = Paint.Style.STROKE
        pt.strokeWidth = 2.5f
        pt.color = AndroidColor.rgb(17, 24, 39)
        cv.drawRoundRect(RectF(32f, 52f, 320f, 108f), 10f, 10f, pt)
        // The style goes back to FILL so the text and later shapes are not drawn as outlines.
        pt.style = Paint.Style.FILL
        pt.color = AndroidColor.rgb(17, 24, 39)
        pt.textSize = 30f
        pt.textAlign = Paint.Align.CENTER
        pt.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        // x=176 is the midpoint of the 32 to 320 box, so centre alignment places rc in the middle.
        cv.drawText(rc, 176f, 91f, pt)
        pt.textAlign = Paint.Align.LEFT

        val statusTxt = optTrimmed(d, "rcStatus").ifBlank { "-" }.uppercase()
        // Blank status shows "-". Only text that starts with ACTIVE after uppercasing gets the
        // green pill, so "active" is green and "-" is red.
        pt.color = if (statusTxt.startsWith("ACTIVE")) AndroidColor.rgb(22, 163, 74) else AndroidColor.rgb(220, 38, 38)
        cv.drawRoundRect(RectF(453f, 62f, 563f, 98f), 18f, 18f, pt)
        pt.color = AndroidColor.WHITE
        pt.textSize = 14f
        pt.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        pt.textAlign = Paint.Align.CENTER
        cv.drawText(statusTxt, 508f, 85f, pt)
        pt.textAlign = Paint.Align.LEFT

        // ---- Mobile highlight card ----
        val mobile = optTrimmed(d, "mobile")
        pt.color = AndroidColor.rgb(255, 243, 232)
        cv.drawRoundRect(RectF(32f, 148f, 563f, 212f), 14f, 14f, pt)
        pt.style = Paint.Style.STROKE
        pt.strokeWidth = 1.5f
        pt.color = AndroidColor.rgb(232, 89, 12)
        cv.drawRoundRect(RectF(32f, 148f, 563f, 212f), 14f, 14f, pt)
        pt.style = Paint.Style.FILL
        pt.color = AndroidColor.rgb(232, 89, 12)
        pt.textSize = 10f
        pt.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        pt.letterSpacing = 0.15f
        cv.drawText("REGISTERED MOBILE NUMBER", 48f, 170f, pt)
        pt.letterSpacing = 0f
        pt.color = AndroidColor.rgb(17, 24, 39)
        pt.textSize = 26f
        cv.drawText(mobile.ifBlank { "Not available" }, 48f, 200f, pt)

        // ---- Details ----
        val pageH = 842
        // y is a cursor shared with drawSection, which advances it, so sections stack in the order
        // they are called.
        var y = 246f

        fun drawSection(title: String, barColor: Int, rows: List<Pair<String, String>>) {
            val vis = rows.filter { it.second.isNotBlank() }
            // A section is skipped when every value is blank, or when the cursor is already past
            // 752 (842 - 90).
            if (vis.isEmpty() || y > pageH - 90) return
            pt.style = Paint.Style.FILL
            pt.color = barColor
            cv.drawRoundRect(RectF(32f, y - 12f, 37f, y + 4f), 2f, 2f, pt)
            pt.textSize = 13f
            pt.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            pt.color = AndroidColor.rgb(17, 24, 39)
            cv.drawText(title, 46f, y, pt)
            y += 12f
            for ((label, value) in vis) {
                val vp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = 12f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    color = AndroidColor.rgb(17, 24, 39)
                }
                // The value column runs from x=190 to 563, which is 373 points wide.
                val lines = advWrap(value, vp, 563f - 190f)
                // Each wrapped line takes 14 points plus 12 of padding; for example, 2 lines give
                // 40.
                val blockH = (lines.size * 14f) + 12f
                // A row that would end below 782 stops the rest of this section and its trailing
                // 20-point gap, but y keeps its value, so each later section checks its own limit.
                if (y + blockH > pageH - 60) return
                val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = 10.5f
                    color = AndroidColor.rgb(107, 114, 128)
                }
                cv.drawText(label, 46f, y + 14f, lp)
                var ly = y + 14f
                for (ln in lines) {
                    cv.drawText(ln, 190f, ly, vp)
                    ly += 14f
                }
                // y is advanced before the divider so that the line marks the bottom of the row
                // just drawn.
                y += blockH
                val rp = Paint().apply {
                    color = AndroidColor.rgb(229, 231, 235)
                    strokeWidth = 0.8f
                }
                cv.drawLine(46f, y, 563f, y, rp)
            }
            y += 20f
        }

        drawSection(
            "Owner", AndroidColor.rgb(30, 107, 240),
            listOf(
                "Owner name" to optTrimmed(d, "ownerName"),
                "Father / Husband" to optTrimmed(d, "fatherName"),
                "Present address" to optTrimmed(d, "presentAddress"),
                "Permanent address" to optTrimmed(d, "permanentAddress"),
            )
        )
        drawSection(
            "Vehicle", AndroidColor.rgb(124, 58, 237),
            listOf(
                "Maker" to optTrimmed(d, "maker"),
                "Model" to optTrimmed(d, "model"),
                "Category" to optTrimmed(d, "category"),
                "Fuel" to optTrimmed(d, "fuel"),
                "Colour" to optTrimmed(d, "color"),
                "Registered at" to optTrimmed(d, "registeredAt"),
                "Registration date" to optTrimmed(d, "regDate"),
            )
        )
        drawSection(
            "Validity and insurance", AndroidColor.rgb(22, 163, 74),
            listOf(
                "Fitness valid till" to optTrimmed(d, "fitUpTo"),
                "Tax valid till" to optTrimmed(d, "taxUpto"),
                "PUC valid till" to optTrimmed(d, "puccUpto"),
                "Insurance company" to optTrimmed(d, "insuranceCompany"),
                "Insurance valid till" to optTrimmed(d, "insuranceUpto"),
                "Financer" to optTrimmed(d, "financer"),
            )
        )
        drawSection(
            "Identification", AndroidColor.rgb(232, 89, 12),
            listOf(
                "Chassis number" to optTrimmed(d, "chassis"),
                "Engine number" to optTrimmed(d, "engine"),
            )
        )

        // ---- Footer ----
        val fp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = AndroidColor.rgb(107, 114, 128)
            textSize = 9f
        }
        // Locale.ENGLISH keeps month names and AM/PM in English whatever the device locale.
        val stamp = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(Date())
        // The footer uses fixed baselines at 806 and 820, below the 782 limit that section rows
        // respect.
        cv.drawText("Reference copy of vehicle registration details. This is not an official government document.", 32f, 806f, fp)
        cv.drawText("Generated on $stamp", 32f, 820f, fp)

        doc.finishPage(page)

        // ---- Save to public Downloads ----
        val fileName = "$rc-RC-Details.pdf"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            // If insert returns null the function returns false; the finally block still closes
            // the document.
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return false
            // advLastDetailsUri is set as soon as the MediaStore entry exists, before any bytes
            // are written.
            advLastDetailsUri = uri
            // A null output stream also returns false.
            ctx.contentResolver.openOutputStream(uri)?.use { doc.writeTo(it) } ?: return false
        } else {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            val f = File(dir, fileName)
            // If the folder or file cannot be opened, FileOutputStream throws and the catch below
            // returns false.
            FileOutputStream(f).use { doc.writeTo(it) }
        }
        return true
    } catch (e: Exception) {
        // Any exception from drawing or saving is turned into a false result.
        return false
    } finally {
        // close runs on every exit path, including the early returns inside try.
        doc.close()
    }
}
