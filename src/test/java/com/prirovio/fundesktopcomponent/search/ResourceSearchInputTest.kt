/*
 * Covers the search button with empty input, first with the keyword request failing so there is no
 * hint, then with a hint to fall back on. It also covers the recent keywords: their order,
 * filtering while typing, searching again and clearing.
 */
package com.prirovio.fundesktopcomponent.search

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import com.prirovio.fundesktopcomponent.TestSupport
import com.prirovio.fundesktopcomponent.widget.TipsDialog
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The empty input, and the recent keywords. */
class ResourceSearchInputTest : SearchScreen() {
    @Test
    fun emptyInputNeedsAHint() {
        openSearch(keywordsFail = true)
        b.tvSearch.performClick()
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast())
        // With no hint the click only toasts, and no search is made.
        assertFalse(state.searched)

        openSearch()
        assertEquals("星空", b.hintFlipper.currentKeyword())
        // With empty input the search uses the hint's current keyword and writes it into the
        // input.
        b.tvSearch.performClick()
        TestSupport.idleUntil { state.searched && !state.loading }
        assertEquals("星空", b.etKeyword.text.toString())
        assertEquals("星空", state.keyword)
    }

    @Test
    fun recentSearchesAreRecordedFilteredAndCleared() {
        openSearch()
        assertEquals(View.GONE, b.recentLayout.visibility)
        search("星空")
        search("猫咪")
        b.ivClear.performClick()
        assertEquals(View.VISIBLE, b.searchNormalLayout.visibility)
        // Recent keywords list the latest search first.
        assertEquals(listOf("猫咪", "星空"), recent().map { it.toString() })

        b.etKeyword.setText("星")
        val chip = recent().single() as Spanned
        assertEquals("星空", chip.toString())
        // Typing 星 keeps only the chip that contains it, with the highlight span starting at the
        // match, index 0.
        assertEquals(0, chip.getSpanStart(chip.getSpans(0, chip.length, ForegroundColorSpan::class.java).single()))

        b.etKeyword.setText("")
        rows(b.rvRecent)[1].itemView.performClick()
        TestSupport.idleUntil { state.keyword == "星空" && !state.loading }
        b.ivClear.performClick()
        // Searching 星空 again moves it back to the front.
        assertEquals(listOf("星空", "猫咪"), recent().map { it.toString() })

        b.tvClearRecent.performClick()
        (ShadowDialog.getLatestDialog() as TipsDialog).binding.confirmTv.performClick()
        assertEquals(View.GONE, b.recentLayout.visibility)
        // Confirming the TipsDialog empties the stored history as well as the view.
        assertTrue(ResourceSearchHistoryStore.loadRecent().isEmpty())
    }
}
