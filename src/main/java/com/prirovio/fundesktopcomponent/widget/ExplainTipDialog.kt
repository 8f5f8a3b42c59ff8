/*
 * Shows a title and a tutorial video in a full-width dialog: the video loops once prepared, a
 * playback error shows a toast, and any dismissal, not only the close icon, stops playback.
 */
package com.prirovio.fundesktopcomponent.widget

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.view.ViewGroup
import android.view.Window
import com.prirovio.fundesktopcomponent.databinding.DialogExplainTipBinding

/** 教程说明弹窗：标题 + 循环播放的教程视频，关闭时停止播放 */
class ExplainTipDialog(activity: Activity, title: String, videoUrl: String) : Dialog(activity) {

    private val binding = DialogExplainTipBinding.inflate(activity.layoutInflater)

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(binding.root)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        binding.tvTitle.text = title
        binding.videoView.setOnPreparedListener { it.isLooping = true; binding.videoView.start() }
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // on top of the toast.
        binding.videoView.setOnErrorListener { _, _, _ ->
            MyToast(context, "视频播放失败").show()
            true
        }
        binding.videoView.setVideoURI(Uri.parse(videoUrl))
        binding.ivClose.setOnClickListener { dismiss() }
        setOnDismissListener { binding.videoView.stopPlayback() }
    }
}
