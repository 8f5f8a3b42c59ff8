/*
 * Shows one widget fetched by id. onCreate reads the id extra, and loadWidget fetches the widget
 * on IO in the lifecycle scope while a loading dialog is shown. A failed or empty response shows a
 * toast and closes the page; otherwise the name and cover image are bound.
 */
package com.prirovio.fundesktopcomponent.jiewan.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.api.HomePageDataSource
import com.prirovio.fundesktopcomponent.base.BaseActivity
import com.prirovio.fundesktopcomponent.databinding.ActivityJiewanCustomBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** jiewan 样式组件定制页：按 id 从接口加载组件并展示封面与名称；加载失败提示后关闭 */
class JiewanCustomActivity : BaseActivity() {

    companion object {
        private const val EXTRA_ID = "id"

        /**
         * Builds the intent so the id is stored under the same key that onCreate reads.
         */
        fun createIntent(context: Context, id: String): Intent =
            Intent(context, JiewanCustomActivity::class.java).putExtra(EXTRA_ID, id)
    }

    lateinit var binding: ActivityJiewanCustomBinding
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityJiewanCustomBinding.inflate(mLayoutInflater)
        setContentView(binding.root)
        binding.backIv.setOnClickListener { finish() }
        // A missing extra becomes an empty id. That id is still sent to the server, and the page
        // closes through the failure branch if no widget comes back.
        loadWidget(intent.getStringExtra(EXTRA_ID).orEmpty())
    }

    private fun loadWidget(id: String) {
        lifecycleScope.launch {
            showLoadingDialog()
            val result = withContext(Dispatchers.IO) { HomePageDataSource.getWidgetById(id) }
            dismissLoadingDialog()
            val widget = result.result
            if (!result.success || widget == null) {
                toast("组件加载失败，请稍后重试")
                finish()
                return@launch
            }
            // An empty name falls back to a generic label. Glide shows the same gray color while
            // the cover loads and when it fails to load.
            binding.nameTv.text = widget.name.ifEmpty { "组件" }
            Glide.with(binding.coverIv)
                .load(widget.displayCoverUrl())
                .placeholder(R.color.gray_f3)
                .error(R.color.gray_f3)
                .into(binding.coverIv)
        }
    }
}
