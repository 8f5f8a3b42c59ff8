/*
 * Launches the home activity against the stub server and waits for its texts. It then lays out the
 * window at a fixed 480x800 pixel size, prints the shown texts and writes a PNG of the drawn
 * window.
 */
package com.prirovio.fundesktopcomponent

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): starts the stub server, launches the launcher activity
 * under Robolectric, prints what the home screen shows and saves target/home-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val activity = TestSupport.launchHome()
        val root = activity.window.decorView
        // More than six visible, non-blank texts is taken as the home data having loaded; the wait
        // fails after 10 s.
        TestSupport.idleUntil(10_000) { texts(root).size > 6 }
        // The decor view is measured and laid out by hand with exact specs, so the drawn view
        // fills the 480x800 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        println("Home screen shows: " + texts(root).joinToString(" | "))
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/home-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/home-screen.png")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        // Blank TextViews are dropped, and hidden subtrees contribute nothing.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
