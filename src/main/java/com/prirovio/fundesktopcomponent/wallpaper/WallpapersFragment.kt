/*
 * Hosts the live and static wallpaper fragments as children that are shown or hidden under fixed
 * tags, with the tab views styled to match. It also owns the collapsing app bar, which list pages
 * drive through attachAppBarScroll. A membership prompt's visibility combines scroll events, a
 * stored close flag and the cached member status.
 */
package com.prirovio.fundesktopcomponent.wallpaper

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.base.BaseFragment
import com.prirovio.fundesktopcomponent.databinding.FragmentWallpapersBinding
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfoCache
import com.prirovio.fundesktopcomponent.util.EventBusNotifyEvent
import com.prirovio.fundesktopcomponent.util.SharedPreferencesHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** 首页壁纸标签：动态 / 静态切换，列表滚动时显示开通会员的悬浮提示语。 */
class WallpapersFragment : BaseFragment() {
    /**
     * Null after onDestroyView; callbacks that can run later check it first.
     */
    private var binding: FragmentWallpapersBinding? = null
    /**
     * These are the child fragment tags, in the same order as the tab views: 0 live, 1 static.
     */
    private val tabTags = listOf("live", "static")

    /**
     * Null whenever the view doesn't exist.
     */
    val appBarLayout: AppBarLayout? get() = binding?.appBarLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentWallpapersBinding.inflate(inflater, container, false)
        binding = b
        // Tab index i selects the child tagged tabTags[i].
        tabViews(b).forEachIndexed { index, tv -> tv.setOnClickListener { selectTab(index) } }
        b.ivFloatClose.setOnClickListener {
            // Closing is stored in preferences, so the prompt stays hidden in later sessions.
            SharedPreferencesHelper(requireContext()).putBoolean("isCloseFloat", true)
            showFloat(false)
        }
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A restored child fragment stays where it was; otherwise 动态 first.
        val current = tabTags.indexOfFirst { childFragmentManager.findFragmentByTag(it)?.isHidden == false }
        selectTab(current.coerceAtLeast(0))
        // Registered once the view exists and unregistered in onDestroyView, matching the
        // binding's lifetime.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        // Each resume re-evaluates the prompt, since closing or membership may have changed
        // elsewhere.
        showFloat(true)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        binding = null
        super.onDestroyView()
    }

    private fun tabViews(b: FragmentWallpapersBinding): List<TextView> = listOf(b.tabLive, b.tabStatic)

    private fun selectTab(index: Int) {
        val b = binding ?: return
        // One transaction adds the selected tab when it doesn't exist yet or shows it, and hides
        // the other tab if it exists; an unselected tab that was never created is left alone.
        val transaction = childFragmentManager.beginTransaction()
        tabTags.forEachIndexed { i, tag ->
            val existing = childFragmentManager.findFragmentByTag(tag)
            when {
                i == index && existing == null -> transaction.add(R.id.fl_container, createTab(i), tag)
                i == index -> transaction.show(existing!!)
                existing != null -> transaction.hide(existing)
            }
        }
        // commitNow applies the change before returning, so the next findFragmentByTag sees the
        // new state.
        transaction.commitNow()
        tabViews(b).forEachIndexed { i, tv ->
            tv.typeface = if (i == index) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            tv.setTextColor(tv.context.getColor(if (i == index) R.color.white else R.color.main_black))
            tv.setBackgroundResource(if (i == index) R.drawable.shape_bg_tab_selected else R.drawable.shape_bg_tab_selected_no)
        }
        // Every switch expands the app bar without animation.
        b.appBarLayout.setExpanded(true, false)
    }

    /**
     * Index 0 is live; any other index is static.
     */
    private fun createTab(index: Int): Fragment = if (index == 0) LiveWallpapersFragment() else StaticWallpapersFragment()

    /** 列表下滑时收起顶栏，上滑回到顶部时展开 */
    fun attachAppBarScroll(rv: RecyclerView) {
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Any downward scroll collapses; an upward scroll expands only once the list is
                // back at its top.
                if (dy > 0) appBarLayout?.setExpanded(false, true)
                else if (dy < 0 && !recyclerView.canScrollVertically(-1)) appBarLayout?.setExpanded(true, true)
            }
        })
    }

    /** 列表滚动时隐藏（0）、停下时显示（1） */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventBusNotifyEvent) {
        showFloat(event.type == 1)
    }

    /** 关闭过提示语或会员（memberStatus 2）不再显示 */
    private fun showFloat(show: Boolean) {
        val b = binding ?: return
        // Reached only while the binding exists, that is, while the view is attached.
        val ctx = requireContext()
        // A missing user cache counts as not a member, so the prompt can show.
        val visible = show && !SharedPreferencesHelper(ctx).getBoolean("isCloseFloat") &&
            UserInfoCache.getCache(ctx)?.memberStatus != 2
        b.llFloat.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
