/*
 * Shows one theme passed in as JSON. start serializes the bean into the intent, and onCreate
 * parses it back, closing with a toast when that fails. The banner, three preview sections and the
 * apply button are filled from the ThemeBean extension lists, and a section is hidden when its
 * list is empty. Apply passes the same bean on to ThemeApplyActivity.
 */
package com.prirovio.fundesktopcomponent.theme

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prirovio.fundesktopcomponent.base.BaseActivity
import com.prirovio.fundesktopcomponent.databinding.ActivityThemeDetailBinding
import com.prirovio.fundesktopcomponent.theme.adapter.ThemeBannerAdapter
import com.prirovio.fundesktopcomponent.theme.adapter.ThemeDetailIconAdapter
import com.prirovio.fundesktopcomponent.theme.adapter.ThemeDetailWallpaperAdapter
import com.prirovio.fundesktopcomponent.theme.adapter.ThemeDetailWidgetAdapter
import com.prirovio.fundesktopcomponent.theme.apply.ThemeApplyActivity
import com.prirovio.fundesktopcomponent.theme.bean.ThemeBean
import com.prirovio.fundesktopcomponent.theme.bean.bannerUis
import com.prirovio.fundesktopcomponent.theme.bean.iconUis
import com.prirovio.fundesktopcomponent.theme.bean.wallpaperUis
import com.prirovio.fundesktopcomponent.theme.bean.widgetUis
import com.prirovio.fundesktopcomponent.util.GsonUtil

/** 主题详情：轮播预览图，壁纸 / 组件 / 图标预览，应用主题入口 */
class ThemeDetailActivity : BaseActivity() {

    companion object {
        const val EXTRA_THEME_BEAN_JSON = "theme_bean_json"

        /**
         * The bean travels as a Gson string extra, so only the fields Gson writes and reads
         * survive the trip to onCreate.
         */
        fun start(context: Context, bean: ThemeBean) {
            context.startActivity(
                Intent(context, ThemeDetailActivity::class.java).putExtra(EXTRA_THEME_BEAN_JSON, GsonUtil.gson.toJson(bean))
            )
        }
    }

    private lateinit var binding: ActivityThemeDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        customColorMode(this, "#FFFFFF", true)
        binding = ActivityThemeDetailBinding.inflate(mLayoutInflater)
        setContentView(binding.root)

        val json = intent.getStringExtra(EXTRA_THEME_BEAN_JSON).orEmpty()
        // A missing extra becomes an empty string. Both that and malformed JSON lead to the
        // toast-and-finish branch below.
        val bean = runCatching { GsonUtil.gson.fromJson(json, ThemeBean::class.java) }.getOrNull()
        if (bean == null) {
            toast("主题信息异常")
            finish()
            // The return stops onCreate from binding views against a missing bean after finish.
            return
        }

        binding.backIv.setOnClickListener { finish() }
        binding.titleTv.text = bean.name.orEmpty()
        binding.banner.addBannerLifecycleObserver(this).setAdapter(ThemeBannerAdapter(bean.bannerUis()))

        // 没有内容的分区整块隐藏
        val wallpapers = bean.wallpaperUis()
        binding.layoutWallpaper.visibility = if (wallpapers.isEmpty()) View.GONE else View.VISIBLE
        binding.rvWallpaper.horizontal().adapter = ThemeDetailWallpaperAdapter(wallpapers)
        val widgets = bean.widgetUis()
        binding.layoutWidget.visibility = if (widgets.isEmpty()) View.GONE else View.VISIBLE
        binding.rvWidget.horizontal().adapter = ThemeDetailWidgetAdapter(widgets)
        val icons = bean.iconUis()
        binding.layoutIcon.visibility = if (icons.isEmpty()) View.GONE else View.VISIBLE
        // Icons use a four-column grid, while wallpapers and widgets scroll horizontally through
        // horizontal().
        binding.rvIcon.layoutManager = GridLayoutManager(this, 4)
        binding.rvIcon.adapter = ThemeDetailIconAdapter(icons)

        binding.btnApply.setOnClickListener { ThemeApplyActivity.start(this, bean) }
    }

    /**
     * Sets a horizontal linear layout manager and returns the same RecyclerView, so the adapter
     * can be assigned in the same expression.
     */
    private fun RecyclerView.horizontal() = apply {
        layoutManager = LinearLayoutManager(this@ThemeDetailActivity, LinearLayoutManager.HORIZONTAL, false)
    }
}
