/*
 * Runs the activity through its whole start, prints every chart's URL and saves a picture of the
 * screen, as a manual check with no assertions.
 */
package com.example.multichartview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Starts the app as Android does, prints each chart's URL and writes target/screenshot.png. Not part of the test run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        // visible() attaches the window, so the decor view has a size to draw at.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible().get()
        // Runs posted work so loads and layout settle before the URLs are read.
        shadowOf(Looper.getMainLooper()).idle()
        activity.webViews.forEachIndexed { i, webView -> println("Chart $i: ${webView.url}") }

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Under native graphics mode this draw produces real pixels.
        view.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }
}
