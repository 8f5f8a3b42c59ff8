/*
 * Hosts the three home tabs in one container. Each fragment is created on its first selection and
 * afterwards only shown or hidden, so its state survives tab switches. Fragments are looked up by
 * tag, so ones restored by the fragment manager are reused rather than added again.
 */
package com.prirovio.fundesktopcomponent.homepage

import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.base.BaseActivity
import com.prirovio.fundesktopcomponent.databinding.ActivityMainBinding
import com.prirovio.fundesktopcomponent.deskComponent.view.WidgetListFragment
import com.prirovio.fundesktopcomponent.search.ResourceSearchActivity
import com.prirovio.fundesktopcomponent.theme.ThemeFragment
import com.prirovio.fundesktopcomponent.wallpaper.WallpapersFragment

/** 首页：壁纸 / 组件 / 主题三个标签与搜索入口 */
class MainActivity : BaseActivity() {
    lateinit var binding: ActivityMainBinding
        private set

    private val tabTags = listOf("wallpaper", "widget", "theme")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(mLayoutInflater)
        setContentView(binding.root)
        binding.tvSearch.setOnClickListener { ResourceSearchActivity.start(this) }
        // The index order of tabViews matches tabTags and createTab, and selectTab relies on that.
        tabViews().forEachIndexed { index, tv -> tv.setOnClickListener { selectTab(index) } }
        selectTab(0)
    }

    private fun tabViews(): List<TextView> = listOf(binding.tabWallpaper, binding.tabWidget, binding.tabTheme)

    fun selectTab(index: Int) {
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        tabTags.forEachIndexed { i, tag ->
            val existing = fm.findFragmentByTag(tag)
            when {
                i == index && existing == null -> transaction.add(R.id.fragment_container, createTab(i), tag)
                // existing is non-null here because the branch above took the null case.
                i == index -> transaction.show(existing!!)
                existing != null -> transaction.hide(existing)
            }
        }
        // commitNow applies the change synchronously, so the fragment is in place before the tab
        // styles update, and a quick second tap finds it by tag.
        transaction.commitNow()
        tabViews().forEachIndexed { i, tv ->
            tv.setTextColor(ContextCompat.getColor(this, if (i == index) R.color.main_color else R.color.black_6c))
            tv.typeface = if (i == index) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    /**
     * Any index other than 0 or 1 yields the theme tab.
     */
    private fun createTab(index: Int): Fragment = when (index) {
        0 -> WallpapersFragment()
        1 -> WidgetListFragment()
        else -> ThemeFragment()
    }
}
