/*
 * Drives a search screen with two modes: an idle mode showing recent and hot keyword chips, and a
 * results mode with four tabs and a paged grid of results. Keyword input, chip taps and the search
 * button all go through submitSearch, which hands the keyword to ResourceSearchViewModel. The view
 * model's LiveData state flows back into render, which switches mode, highlights the tab, rebinds
 * the grid and refreshes the recent chips. Recent keywords are read from
 * ResourceSearchHistoryStore and filtered against the current input on every text change. The view
 * model also supplies a keyword config that feeds the rotating hint and the hot list.
 */
package com.prirovio.fundesktopcomponent.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.base.BaseActivity
import com.prirovio.fundesktopcomponent.databinding.ActivityResourceSearchBinding
import com.prirovio.fundesktopcomponent.search.adapter.SearchHotKeywordAdapter
import com.prirovio.fundesktopcomponent.search.adapter.SearchKeywordAdapter
import com.prirovio.fundesktopcomponent.search.adapter.SearchResultAdapter
import com.prirovio.fundesktopcomponent.search.bean.SearchKeywordConfig
import com.prirovio.fundesktopcomponent.util.FlowLayoutManager
import com.prirovio.fundesktopcomponent.wallpaper.bean.WallpaperBean
import com.prirovio.fundesktopcomponent.widget.MyToast
import com.prirovio.fundesktopcomponent.widget.TipsDialog

/** 搜索页。 */
class ResourceSearchActivity : BaseActivity() {

    companion object {
        /**
         * Load-more trigger distance: with 30 items, loadMore is requested once the last visible
         * position reaches 24 or more, and again on each further downward scroll in that range.
         */
        private const val LOAD_MORE_ITEM_THRESHOLD = 6

        fun start(context: Context) {
            context.startActivity(Intent(context, ResourceSearchActivity::class.java))
        }
    }

    private lateinit var binding: ActivityResourceSearchBinding
    private val viewModel by viewModels<ResourceSearchViewModel>()
    private lateinit var recentAdapter: SearchKeywordAdapter
    private lateinit var hotAdapter: SearchHotKeywordAdapter
    private lateinit var resultAdapter: SearchResultAdapter
    private var lastResultScrollKey = ""

    /**
     * The lateinit binding and adapters are all set up before the observers are registered,
     * because render and bindKeywordConfig read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sink(null)
        binding = ActivityResourceSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initKeywordLists()
        initTabs()
        initResultList()
        initListeners()
        viewModel.state.observe(this) { render(it) }
        viewModel.keywordConfig.observe(this) { bindKeywordConfig(it) }
        viewModel.loadKeywordConfig()
        bindRecent()
        focusKeywordInput()
    }

    private fun initKeywordLists() {
        recentAdapter = SearchKeywordAdapter { submitSearch(it) }
        binding.rvRecent.layoutManager = FlowLayoutManager(3)
        binding.rvRecent.adapter = recentAdapter

        hotAdapter = SearchHotKeywordAdapter { submitSearch(it) }
        binding.rvHot.layoutManager = GridLayoutManager(this, 2)
        binding.rvHot.adapter = hotAdapter

        // Uses the recent history unfiltered on first bind, because the input is still blank at
        // this point.
        bindRecent()
    }

    private fun bindKeywordConfig(config: SearchKeywordConfig) {
        binding.hintFlipper.bind(config.boxWords())
        syncHintFlipper()

        val everyone = config.everyoneWords()
        // When the list is empty, the hot section is hidden but the empty list is still submitted,
        // so no stale chips remain.
        binding.hotLayout.visibility = if (everyone.isEmpty()) View.GONE else View.VISIBLE
        hotAdapter.submit(everyone)
    }

    private fun syncHintFlipper() {
        binding.hintFlipper.syncWithInput(!binding.etKeyword.text.isNullOrEmpty())
    }

    /**
     * Called after every text change, so the chips narrow as the user types. For example, with
     * history ["cat", "dog"] and input " CA ", the query is "CA" and only "cat" is shown,
     * highlighted. The section's visibility follows the unfiltered history, so it stays visible
     * even when nothing matches.
     */
    private fun bindRecent() {
        val query = binding.etKeyword.text?.toString().orEmpty().trim()
        val all = ResourceSearchHistoryStore.loadRecent()
        val inputFiltered = if (query.isEmpty()) all else all.filter { it.contains(query, ignoreCase = true) }
        binding.recentLayout.visibility = if (all.isEmpty()) View.GONE else View.VISIBLE
        recentAdapter.highlightQuery = query
        recentAdapter.submit(inputFiltered)
        hotAdapter.highlightQuery = query
    }

    /**
     * The top tabs only notify the view model; their highlight is redrawn by render from
     * state.tab.
     */
    private fun initTabs() {
        binding.tabAll.setOnClickListener { viewModel.switchTab("ALL") }
        binding.tabDynamic.setOnClickListener { viewModel.switchTab("DYNAMIC") }
        binding.tabStatic.setOnClickListener { viewModel.switchTab("STATIC") }
        binding.tabDesktop.setOnClickListener { viewModel.switchTab("DESKTOP") }
        bindTabs("ALL")
    }

    private fun initResultList() {
        // Callbacks are passed in order: feature tap, wallpaper tap, widget tap and a tab switch
        // requested from inside the result list. A widget tap does nothing until the view model
        // has published a state.
        resultAdapter = SearchResultAdapter(
            { item -> ResourceSearchJumpHelper.openFeature(this, item) },
            { wallpaper -> openWallpaper(wallpaper) },
            { widget ->
                viewModel.state.value?.let { ResourceSearchJumpHelper.openWidget(this, widget, it.widgets) }
            },
            { tab -> switchToTab(tab) },
        )
        val layoutManager = GridLayoutManager(this, 3)
        layoutManager.spanSizeLookup = resultAdapter.createSpanSizeLookup()
        binding.rvResult.layoutManager = layoutManager
        binding.rvResult.adapter = resultAdapter
        // Item animations are turned off, so resubmitting the list after a tab change or load-more
        // does not animate the rows.
        binding.rvResult.itemAnimator = null
        binding.rvResult.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward or horizontal-only scrolls never request more.
                if (dy <= 0) return
                val manager = recyclerView.layoutManager as? GridLayoutManager ?: return
                val last = manager.findLastVisibleItemPosition()
                if (last >= resultAdapter.itemCount - LOAD_MORE_ITEM_THRESHOLD) {
                    viewModel.loadMore()
                }
            }
        })
    }

    /**
     * Highlights the tab right away instead of waiting for the next render.
     */
    private fun switchToTab(tab: String) {
        bindTabs(tab)
        viewModel.switchTab(tab)
    }

    private fun openWallpaper(wallpaper: WallpaperBean) {
        val state = viewModel.state.value ?: return
        val list = wallpaperListOf(state, wallpaper)
        // If the id is found in neither list, indexOfFirst returns -1, which is clamped so the
        // viewer opens at the first item.
        val index = list.indexOfFirst { it.id == wallpaper.id }
        ResourceSearchJumpHelper.openWallpaper(this, ArrayList(list), index.coerceAtLeast(0))
    }

    private fun initListeners() {
        binding.backIv.setOnClickListener { finish() }
        binding.tvSearch.setOnClickListener {
            submitSearch(binding.etKeyword.text?.toString().orEmpty())
        }
        // Clearing the text fires the watcher, which hides this icon and refilters the chips;
        // showIdle then brings back the keyword view.
        binding.ivClear.setOnClickListener {
            binding.etKeyword.setText("")
            showIdle()
        }
        binding.tvClearRecent.setOnClickListener {
            // The dialog cannot be dismissed by back or outside touch; the history is wiped only
            // through the confirm button wired here.
            val dlg = TipsDialog(this, "清空历史记录", "清除后记录无法恢复，确认清除？")
            dlg.setCancelable(false)
            dlg.setCanceledOnTouchOutside(false)
            dlg.binding.confirmTv.setOnClickListener {
                dlg.dismiss()
                ResourceSearchHistoryStore.clear()
                bindRecent()
            }
            dlg.show()
        }
        binding.etKeyword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                binding.ivClear.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                syncHintFlipper()
                bindRecent()
            }
        })
        binding.etKeyword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                submitSearch(binding.etKeyword.text?.toString().orEmpty())
                true
            } else {
                false
            }
        }
    }

    private fun submitSearch(raw: String) {
        // Empty input falls back to the hint currently shown by the flipper, so tapping search
        // with a blank box searches the hint.
        val keyword = raw.ifEmpty { binding.hintFlipper.currentKeyword() }
        if (keyword.isEmpty()) {
            MyToast(this, "请输入搜索内容").show()
            return
        }
        // Catches input made only of whitespace, such as "  ", which is not empty and so skipped
        // the fallback. The keyword is still sent untrimmed.
        if (keyword.trim().isEmpty()) {
            MyToast(this, "请输入搜索内容").show()
            return
        }
        hideKeyboard()
        // Writing the keyword back into the box fires the text watcher, which refreshes the clear
        // icon, hint and recent chips. The cursor is then moved to the end.
        binding.etKeyword.setText(keyword)
        binding.etKeyword.setSelection(keyword.length)
        // Every new search starts on the ALL tab.
        bindTabs("ALL")
        viewModel.search(keyword, "ALL")
    }

    private fun bindTabs(selected: String) {
        bindTabItem(binding.tvTabAll, binding.indicatorAll, selected == "ALL")
        bindTabItem(binding.tvTabDynamic, binding.indicatorDynamic, selected == "DYNAMIC")
        bindTabItem(binding.tvTabStatic, binding.indicatorStatic, selected == "STATIC")
        bindTabItem(binding.tvTabDesktop, binding.indicatorDesktop, selected == "DESKTOP")
    }

    /**
     * The indicator uses INVISIBLE rather than GONE, so it keeps its space and the tab row does
     * not shift when the selection changes.
     */
    private fun bindTabItem(label: TextView, indicator: View, selected: Boolean) {
        label.paint.isFakeBoldText = selected
        label.setTextColor(
            ContextCompat.getColor(
                this,
                if (selected) R.color.main_color else R.color.main_black,
            ),
        )
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, if (selected) 16f else 14f)
        indicator.visibility = if (selected) View.VISIBLE else View.INVISIBLE
    }

    private fun render(state: ResourceSearchViewModel.UiState) {
        if (state.loading) {
            showLoadingDialog()
        } else {
            dismissLoadingDialog()
        }
        // Before the first search, state only controls the loading dialog and the idle layout.
        if (!state.searched) {
            showIdle()
            return
        }
        if (!state.error.isNullOrBlank()) {
            // The toast is shown on every render whose state carries a non-blank error.
            MyToast(this, state.error).show()
        }
        binding.searchNormalLayout.visibility = View.GONE
        binding.resultLayout.visibility = View.VISIBLE
        binding.tabLayout.visibility = View.VISIBLE
        bindTabs(state.tab)
        // During a first load, the previous results stay on screen; a load-more or a finished load
        // rebinds the list.
        if (!state.loading || state.loadingMore) {
            bindResultList(state)
        }
        bindRecent()
    }

    private fun bindResultList(state: ResourceSearchViewModel.UiState) {
        // An empty placeholder is never shown while loading.
        val empty = isCurrentTabEmpty(state) && !state.loading
        binding.emptyLayout.visibility = if (empty) View.VISIBLE else View.GONE
        binding.rvResult.visibility = if (empty) View.GONE else View.VISIBLE
        if (empty) return
        // Non-ALL tabs get a 16dp top inset; at density 3.0 that is 48px. Padding is reset only
        // when it differs, to avoid a needless relayout.
        val topPadding = if (state.tab == "ALL") {
            0
        } else {
            (16 * resources.displayMetrics.density).toInt()
        }
        if (binding.rvResult.paddingTop != topPadding) {
            binding.rvResult.setPadding(
                binding.rvResult.paddingLeft,
                topPadding,
                binding.rvResult.paddingRight,
                binding.rvResult.paddingBottom,
            )
        }
        resultAdapter.submit(
            SearchResultAdapter.fromState(
                state.tab,
                state.features,
                state.dynamic,
                state.staticWallpapers,
                state.widgets,
            ),
        )
        // Scroll back to the top only when the keyword or tab changes, not on load-more.
        val scrollKey = "${state.keyword}|${state.tab}"
        // The key always contains "|", so it never equals the initial blank value, and the first
        // bound result always scrolls to the top.
        if (!state.loadingMore && scrollKey != lastResultScrollKey) {
            lastResultScrollKey = scrollKey
            binding.rvResult.scrollToPosition(0)
        }
    }

    /**
     * ALL, and any unlisted tab name, uses the state's combined emptiness flag.
     */
    private fun isCurrentTabEmpty(state: ResourceSearchViewModel.UiState): Boolean = when (state.tab) {
        "DYNAMIC" -> state.dynamic.isEmpty()
        "STATIC" -> state.staticWallpapers.isEmpty()
        "DESKTOP" -> state.widgets.isEmpty()
        else -> state.isEmpty
    }

    private fun wallpaperListOf(state: ResourceSearchViewModel.UiState, wallpaper: WallpaperBean): List<WallpaperBean> =
        if (state.dynamic.any { it.id == wallpaper.id }) state.dynamic else state.staticWallpapers

    private fun showIdle() {
        binding.searchNormalLayout.visibility = View.VISIBLE
        binding.resultLayout.visibility = View.GONE
        bindRecent()
    }

    override fun onResume() {
        super.onResume()
        syncHintFlipper()
    }

    override fun onPause() {
        // The flipping is stopped before super.onPause; onResume re-checks the flipper against the
        // current input.
        binding.hintFlipper.stopFlipping()
        super.onPause()
    }

    private fun focusKeywordInput() {
        binding.etKeyword.isCursorVisible = true
        binding.etKeyword.requestFocus()
        // The keyboard request is posted so it runs after the focused view is attached. It is
        // skipped if the activity is already finishing.
        binding.etKeyword.post {
            if (isFinishing) return@post
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(binding.etKeyword, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags are 0, so the keyboard is hidden whether it was opened implicitly or explicitly.
        imm.hideSoftInputFromWindow(binding.etKeyword.windowToken, 0)
    }
}
