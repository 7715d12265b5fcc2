package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host: the real MainActivity under Robolectric, against the backend that
 * -Ddigitoll.backend.url names (the README starts the stand-in for it). Writes what the first
 * screen shows to target/screen.txt (its semantics tree, with every text) and target/screen.png.
 * Not part of the test run (its name doesn't end in Test); the README runs it with -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class LaunchApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        compose.mainClock.advanceTimeBy(Integer.getInteger("launch.waitMillis", 3000).toLong())
        compose.waitForIdle()
        val out = File(System.getProperty("launch.out") ?: "target").apply { mkdirs() }
        File(out, "screen.txt").writeText(compose.onRoot().printToString(Int.MAX_VALUE) + "\n")
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println(File(out, "screen.txt").readText())
    }
}
