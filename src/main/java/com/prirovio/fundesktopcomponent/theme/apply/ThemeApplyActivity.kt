/*
 * Hosts a screen that shows a theme's wallpaper, widget and icon content in swipeable pages, each
 * with a matching tab button. The theme arrives as JSON in the launching intent and is parsed once
 * in onCreate. The parsed bean decides which tabs exist, and visibleTabs is shared by the tabs,
 * the pager adapter and the selection logic, so its order maps each tab to its page index.
 * onCreate must build visibleTabs before the tabs and pager are set up, and it closes the screen
 * if the bean is missing or empty.
 */
package com.prirovio.fundesktopcomponent.theme.apply

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.base.BaseActivity
import com.prirovio.fundesktopcomponent.databinding.ActivityThemeApplyBinding
import com.prirovio.fundesktopcomponent.theme.bean.ThemeBean
import com.prirovio.fundesktopcomponent.util.GsonUtil
import org.json.JSONObject

class ThemeApplyActivity : BaseActivity() {

    companion object {
        const val EXTRA_THEME_BEAN_JSON = "theme_bean_json"
        const val EXTRA_THEME_NAME = "theme_name"

        /**
         * Serializes the whole bean with the shared Gson instance, so the receiving side can
         * rebuild it from the same JSON. The name is also sent as an empty-string fallback when it
         * is null.
         */
        fun start(context: Context, bean: ThemeBean) {
            val beanJson = GsonUtil.gson.toJson(bean)
            context.startActivity(
                Intent(context, ThemeApplyActivity::class.java)
                    .putExtra(EXTRA_THEME_BEAN_JSON, beanJson)
                    .putExtra(EXTRA_THEME_NAME, bean.name ?: "")
            )
        }
    }

    private lateinit var binding: ActivityThemeApplyBinding

    /**
     * Null only when parsing fails, and onCreate then finishes, so the later code reads it as
     * non-null in practice.
     */
    var themeBean: ThemeBean? = null
        private set

    private val visibleTabs = mutableListOf<ThemeApplyTab>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        customColorMode(this, "#FFFFFF", true)

        binding = ActivityThemeApplyBinding.inflate(mLayoutInflater)
        setContentView(binding.root)

        themeBean = parseThemeBean()
        if (themeBean == null) {
            toast("主题信息异常")
            finish()
            return
        }

        // The title falls back in order: the name extra, then the bean's name, then a fixed
        // default.
        val title = (intent.getStringExtra(EXTRA_THEME_NAME).orEmpty())
            .ifEmpty { themeBean?.name.orEmpty() }
            .ifEmpty { "应用主题" }
        binding.titleTv.text = title

        binding.backIv.setOnClickListener { finish() }

        buildVisibleTabs()

        if (visibleTabs.isEmpty()) {
            toast("暂无可应用内容")
            finish()
            return
        }

        setupTabs()
        setupPager()
        selectTab(0, syncPager = false)
        insertPageCode()
    }

    /**
     * Any failure while building or sending the event is swallowed, so analytics never blocks the
     * page.
     */
    private fun insertPageCode() {
        try {
            val json = JSONObject()
            json.put("resId", themeBean?.resId)
            json.put("themeName", themeBean?.name)
            insertCodeClickEvent(this, "view_theme_apply_page", json.toString(), "访问主题应用页面", "", "")
        } catch (e: Exception) {
            // ignore
        }
    }

    private fun parseThemeBean(): ThemeBean? {
        val json = intent.getStringExtra(EXTRA_THEME_BEAN_JSON).orEmpty()
        if (json.isEmpty()) return null
        // Malformed JSON yields null instead of throwing, which triggers the finish path in
        // onCreate.
        return runCatching { GsonUtil.gson.fromJson(json, ThemeBean::class.java) }.getOrNull()
    }

    /**
     * Tabs are added in a fixed order, so the page index depends on which lists are present. For
     * example, with no wallpapers and both other lists present, WIDGET is index 0 and ICON is
     * index 1.
     */
    private fun buildVisibleTabs() {
        visibleTabs.clear()
        val bean = themeBean ?: return
        if (!bean.wallpaperList.isNullOrEmpty()) {
            visibleTabs.add(ThemeApplyTab.WALLPAPER)
        }
        if (!bean.desktopList.isNullOrEmpty()) {
            visibleTabs.add(ThemeApplyTab.WIDGET)
        }
        if (!bean.iconList.isNullOrEmpty()) {
            visibleTabs.add(ThemeApplyTab.ICON)
        }
    }

    private fun setupPager() {
        binding.viewPager.adapter = ThemeApplyPagerAdapter(this, visibleTabs)
        // Keeps every page alive, for example a limit of 3 for three tabs. The coerce keeps the
        // value at least 1, as ViewPager2 requires.
        binding.viewPager.offscreenPageLimit = visibleTabs.size.coerceAtLeast(1)
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Passes syncPager false because the pager is already on this page, which avoids a
                // loop back into setCurrentItem.
                selectTab(position, syncPager = false)
            }
        })
    }

    private fun setupTabs() {
        binding.tabWallpaper.visibility =
            if (visibleTabs.contains(ThemeApplyTab.WALLPAPER)) View.VISIBLE else View.GONE
        binding.tabWidget.visibility =
            if (visibleTabs.contains(ThemeApplyTab.WIDGET)) View.VISIBLE else View.GONE
        binding.tabIcon.visibility =
            if (visibleTabs.contains(ThemeApplyTab.ICON)) View.VISIBLE else View.GONE

        binding.tabWallpaper.setOnClickListener { selectTabType(ThemeApplyTab.WALLPAPER) }
        binding.tabWidget.setOnClickListener { selectTabType(ThemeApplyTab.WIDGET) }
        binding.tabIcon.setOnClickListener { selectTabType(ThemeApplyTab.ICON) }
    }

    /**
     * Tabs missing from visibleTabs give index -1 and are ignored.
     */
    private fun selectTabType(tab: ThemeApplyTab, syncPager: Boolean = true) {
        val index = visibleTabs.indexOf(tab)
        if (index < 0) return
        selectTab(index, syncPager)
    }

    private fun selectTab(index: Int, syncPager: Boolean = true) {
        val tab = visibleTabs.getOrNull(index) ?: return
        updateTabStyle(binding.tabWallpaper, tab == ThemeApplyTab.WALLPAPER)
        updateTabStyle(binding.tabWidget, tab == ThemeApplyTab.WIDGET)
        updateTabStyle(binding.tabIcon, tab == ThemeApplyTab.ICON)
        // A tab click moves the pager, which calls onPageSelected, which calls selectTab again
        // without syncing. The currentItem check skips redundant moves.
        if (syncPager && binding.viewPager.currentItem != index) {
            binding.viewPager.setCurrentItem(index, true)
        }
    }

    private fun updateTabStyle(tab: TextView, selected: Boolean) {
        if (selected) {
            tab.setBackgroundResource(R.drawable.shape_bg_theme_apply_tab_selected)
            tab.setTextColor(getColor(R.color.main_black))
            tab.paint.isFakeBoldText = true
        } else {
            tab.background = null
            tab.setTextColor(getColor(R.color.black_6c))
            tab.paint.isFakeBoldText = false
        }
        tab.invalidate()
    }
}
