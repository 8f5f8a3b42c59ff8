/*
 * Loads widget categories when the view is created and shows them through WidgetListRvAdapter,
 * which is told to refresh via onCategoriesReset after each successful load. A failed load keeps
 * what was already shown and shows a toast, and the error text triggers a retry. onDestroyView
 * releases the adapter's ads and drops view references, so a load finishing later finds no binding
 * and stops.
 */
package com.prirovio.fundesktopcomponent.deskComponent.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.prirovio.fundesktopcomponent.api.HomePageDataSource
import com.prirovio.fundesktopcomponent.base.BaseFragment
import com.prirovio.fundesktopcomponent.databinding.FragmentWidgetListBinding
import com.prirovio.fundesktopcomponent.deskComponent.adapter.WidgetListRvAdapter
import com.prirovio.fundesktopcomponent.wallpaper.bean.TitleItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 首页「组件」标签：按分类展示桌面组件，分类中部与尾部穿插信息流广告 */
class WidgetListFragment : BaseFragment() {

    private var _binding: FragmentWidgetListBinding? = null
    private val categories = arrayListOf<TitleItem>()
    private var listAdapter: WidgetListRvAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentWidgetListBinding.inflate(inflater, container, false)
        _binding = binding
        listAdapter = WidgetListRvAdapter(requireActivity(), categories)
        binding.rvContent.layoutManager = LinearLayoutManager(requireContext())
        binding.rvContent.adapter = listAdapter
        binding.errorTv.setOnClickListener { loadCategories() }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadCategories()
    }

    private fun loadCategories() {
        // Scoped to the view lifecycle, so the coroutine is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            showLoadingDialog()
            val result = withContext(Dispatchers.IO) { HomePageDataSource.getWidgetCategories() }
            dismissLoadingDialog()
            // Checked after the IO call because the view may have been destroyed while it ran.
            val binding = _binding ?: return@launch
            val list = result.result
            if (result.success && list != null) {
                // The list is cleared and refilled in place, keeping the same instance that was
                // given to the adapter.
                categories.clear()
                categories.addAll(list)
                listAdapter?.onCategoriesReset()
            } else {
                toast("数据加载失败，请稍后重试")
            }
            // 仅在没有任何分类时显示重试
            binding.errorTv.visibility = if (categories.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onDestroyView() {
        // Ads are released while the adapter is still reachable, before the reference is dropped.
        listAdapter?.releaseAds()
        listAdapter = null
        _binding = null
        super.onDestroyView()
    }
}
