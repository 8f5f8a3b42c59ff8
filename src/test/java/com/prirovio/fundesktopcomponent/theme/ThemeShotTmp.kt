package com.prirovio.fundesktopcomponent.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.TestSupport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeShotTmp {
    private fun shot(root: View, name: String) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 900)
        val b = Bitmap.createBitmap(480, 900, Bitmap.Config.ARGB_8888); root.draw(Canvas(b))
        File("/tmp/theme-tests/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    @Test fun shots() {
        val home = TestSupport.launchHome(); home.selectTab(2)
        val root = home.supportFragmentManager.findFragmentByTag("theme")!!.requireView()
        val content = root.findViewById<RecyclerView>(R.id.rv_content)
        TestSupport.idleUntil(10000) { (content.adapter?.itemCount ?: 0) > 0 }
        TestSupport.idleUntil(3000) { false.also { } || true }
        shot(home.window.decorView, "list")
        content.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val d = Robolectric.buildActivity(ThemeDetailActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        repeat(50) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); Thread.sleep(20) }
        shot(d.window.decorView, "detail")
    }
}
