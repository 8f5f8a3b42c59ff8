/*
 * Rotates hint words inside the search box. bind rebuilds one TextView per word, and syncWithInput
 * sets visibility and flipping from the input state. bind reapplies the last input state, so new
 * words also respect text the user has already typed.
 */
package com.prirovio.fundesktopcomponent.search.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.content.ContextCompat
import com.prirovio.fundesktopcomponent.R

/** 搜索框里轮播的提示词；有输入时隐藏并停止轮播。 */
class SearchHintFlipper @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewFlipper(context, attrs) {

    private var hasInput = false

    init {
        // Switches to the next hint every 3000 ms, fading between them.
        flipInterval = 3000
        setInAnimation(context, android.R.anim.fade_in)
        setOutAnimation(context, android.R.anim.fade_out)
    }

    fun bind(words: List<String>) {
        stopFlipping()
        removeAllViews()
        words.forEach { word ->
            addView(
                TextView(context).apply {
                    text = word
                    gravity = Gravity.CENTER_VERTICAL
                    textSize = 14f
                    setTextColor(ContextCompat.getColor(context, R.color.gray_c))
                },
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
        }
        syncWithInput(hasInput)
    }

    fun syncWithInput(hasInput: Boolean) {
        this.hasInput = hasInput
        // Hidden while there is input or when there are no words. A single word is shown but not
        // flipped, since there is nothing to rotate to.
        visibility = if (hasInput || childCount == 0) GONE else VISIBLE
        if (hasInput || childCount < 2) stopFlipping() else startFlipping()
    }

    /** 当前展示的提示词；没有提示词时为空串 */
    fun currentKeyword(): String = (currentView as? TextView)?.text?.toString().orEmpty()
}
