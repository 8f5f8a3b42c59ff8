/*
 * Builds a confirmation dialog with a title and content whose cancel button dismisses it; binding
 * is public so callers attach the confirm action.
 */
package com.prirovio.fundesktopcomponent.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.Window
import com.prirovio.fundesktopcomponent.databinding.DialogTipsBinding

/** 确认弹窗：标题、内容、取消与确定；确定按钮的动作由调用方通过 [binding] 设置。 */
class TipsDialog(context: Context, title: String, content: String) : Dialog(context) {

    val binding: DialogTipsBinding = DialogTipsBinding.inflate(LayoutInflater.from(context))

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(binding.root)
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        binding.tvTitle.text = title
        binding.tvContent.text = content
        binding.cancelTv.setOnClickListener { dismiss() }
    }
}
