package com.prirovio.fundesktopcomponent

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZzAdsScratchTest {
    @Test
    fun dump() {
        val a = TestSupport.launchHome()
        a.selectTab(1)
        repeat(100) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(10) }
        fun t(v: View, d: String): String = d + v.javaClass.simpleName + " shown=" + v.isShown + " h=" + v.height + (if (v is TextView) " '" + v.text + "'" else "") + "\n" +
            (if (v is ViewGroup) (0 until v.childCount).joinToString("") { t(v.getChildAt(it), "$d  ") } else "")
        println("DUMP\n" + t(a.binding.root, ""))
    }
}
