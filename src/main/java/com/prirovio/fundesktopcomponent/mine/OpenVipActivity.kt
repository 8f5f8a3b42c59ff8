/*
 * Shows a membership page that only displays where the user came from. createIntent puts the
 * source under EXTRA_SOURCE, and onCreate reads it back into tvSource.
 */
package com.prirovio.fundesktopcomponent.mine

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.prirovio.fundesktopcomponent.base.BaseActivity
import com.prirovio.fundesktopcomponent.databinding.ActivityOpenVipBinding

/** 会员页：显示入口来源；本版本不提供购买，只说明暂不能开通 */
class OpenVipActivity : BaseActivity() {

    companion object {
        const val EXTRA_SOURCE = "source"

        fun createIntent(context: Context, source: String): Intent =
            Intent(context, OpenVipActivity::class.java).putExtra(EXTRA_SOURCE, source)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityOpenVipBinding.inflate(mLayoutInflater)
        setContentView(binding.root)
        binding.backIv.setOnClickListener { finish() }
        // A missing or empty source shows the default label after the prefix. For example, an
        // intent with no extra displays the prefix followed by that label.
        binding.tvSource.text = "来源：" + intent.getStringExtra(EXTRA_SOURCE).orEmpty().ifEmpty { "会员" }
    }
}
