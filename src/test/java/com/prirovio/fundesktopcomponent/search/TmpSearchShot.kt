package com.prirovio.fundesktopcomponent.search

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TmpSearchShot : SearchScreen() {
    private fun shot(name: String) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bm))
        File("/tmp/search-test/$name.png").outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    @Test fun shots() {
        openSearch()
        for (w in listOf("星空", "猫咪", "海浪拍岸", "极光", "一个比较长的关键词测试", "时钟", "城市")) search(w)
        b.ivClear.performClick()
        shot("idle")
        b.etKeyword.setText("星空")
        b.tvSearch.performClick()
        com.prirovio.fundesktopcomponent.TestSupport.idleUntil { state.searched && !state.loading }
        com.prirovio.fundesktopcomponent.TestSupport.idleUntil(3000) { false.also { } || System.currentTimeMillis() < 0 || true }
        shot("result")
    }
}
