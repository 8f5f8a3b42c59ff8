/*
 * Places items in rows like text, starting a new row when the next item doesn't fit and stopping
 * after maxLines rows. Scrolling is not overridden, so the view doesn't scroll, and every layout
 * pass rebuilds all rows from position 0.
 */
package com.prirovio.fundesktopcomponent.util

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** 流式布局：子项从左到右排，放不下换行，最多显示 [maxLines] 行（超出的不显示）。 */
class FlowLayoutManager(private val maxLines: Int) : RecyclerView.LayoutManager() {

    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * Lets RecyclerView size a wrap_content parent from the children laid out here.
     */
    override fun isAutoMeasureEnabled() = true

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Each pass starts from scrap, so every view is fetched and placed again.
        detachAndScrapAttachedViews(recycler)
        val right = width - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var lineHeight = 0
        var line = 1
        for (i in 0 until state.itemCount) {
            val view = recycler.getViewForPosition(i)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val lp = view.layoutParams as RecyclerView.LayoutParams
            val w = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin
            val h = getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin
            // The x > paddingLeft check keeps an item wider than the row on a row of its own
            // instead of wrapping again; e.g. with maxLines 2, the first item that would open row
            // 3 ends the loop.
            if (x > paddingLeft && x + w > right) {
                if (++line > maxLines) {
                    // Takes back the view already added for the item that overflowed.
                    removeAndRecycleView(view, recycler)
                    break
                }
                x = paddingLeft
                // The next row starts below the tallest item of the previous one.
                y += lineHeight
                lineHeight = 0
            }
            layoutDecoratedWithMargins(view, x, y, x + w, y + h)
            x += w
            lineHeight = maxOf(lineHeight, h)
        }
    }
}
