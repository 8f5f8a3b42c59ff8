/*
 * STAND-IN for the DIY editors of the larger app (diyLunbo DIY 轮播, diyGuangshan DIY 光闪), screens that this
 * program does not hold. A feature result in search opens this page, which only shows which editor was opened:
 * the feature's name and its route.
 */
package com.prirovio.fundesktopcomponent.diy

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import com.prirovio.fundesktopcomponent.base.BaseActivity

class DiyFeatureActivity : BaseActivity() {

    companion object {
        const val EXTRA_NAME = "featureName"
        const val EXTRA_ROUTE = "jumpRoute"

        fun createIntent(context: Context, name: String, route: String): Intent =
            Intent(context, DiyFeatureActivity::class.java).putExtra(EXTRA_NAME, name).putExtra(EXTRA_ROUTE, route)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            text = intent.getStringExtra(EXTRA_NAME).orEmpty() + "\n" + intent.getStringExtra(EXTRA_ROUTE).orEmpty()
        })
    }
}
