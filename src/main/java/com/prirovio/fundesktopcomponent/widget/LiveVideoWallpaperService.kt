/*
 * Plays a saved video as the live wallpaper, looping and muted. saveVideo writes the file through
 * a temporary copy that is then renamed into place. Each engine keeps one MediaPlayer bound to its
 * surface and remembers the modification time of the file it plays. When it becomes visible after
 * a new save it rebuilds the player; otherwise it only resumes. Players are released when the
 * surface or the engine is destroyed.
 */
package com.prirovio.fundesktopcomponent.widget

import android.content.Context
import android.media.MediaPlayer
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import java.io.File
import java.io.OutputStream

/** 动态壁纸服务：循环、静音播放 [saveVideo] 保存的视频文件 */
class LiveVideoWallpaperService : WallpaperService() {

    companion object {
        private const val VIDEO_FILE = "live_wallpaper.mp4"

        fun videoFile(context: Context): File = File(context.filesDir, VIDEO_FILE)

        /** 先写临时文件再改名，正在播放的引擎不会读到写了一半的文件 */
        fun saveVideo(context: Context, write: (OutputStream) -> Unit) {
            val tmp = File(context.filesDir, "$VIDEO_FILE.tmp")
            try {
                tmp.outputStream().use(write)
                // Errors from write or from the rename reach the caller, and the finally block
                // still removes any leftover temporary file.
                if (!tmp.renameTo(videoFile(context))) error("rename failed")
            } finally {
                tmp.delete()
            }
        }
    }

    override fun onCreateEngine(): Engine = VideoEngine()

    private inner class VideoEngine : Engine() {
        private var player: MediaPlayer? = null

        /** 正在播放的文件的修改时间；文件被新视频替换后重新创建播放器 */
        private var playingStamp = 0L

        override fun onVisibilityChanged(visible: Boolean) {
            if (!visible) {
                player?.pause()
                return
            }
            val file = videoFile(this@LiveVideoWallpaperService)
            // Example: the engine plays a file stamped 1000 and a new save gives it stamp 2000; on
            // the next visible call the stamps differ, so the player is rebuilt instead of
            // resumed.
            if (player == null || file.lastModified() != playingStamp) startPlayer(file) else player?.start()
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            releasePlayer()
            super.onSurfaceDestroyed(holder)
        }

        override fun onDestroy() {
            releasePlayer()
            super.onDestroy()
        }

        private fun startPlayer(file: File) {
            releasePlayer()
            // Returning here leaves player null, so the next visible call tries again.
            if (!file.exists() || !surfaceHolder.surface.isValid) return
            playingStamp = file.lastModified()
            val mediaPlayer = MediaPlayer()
            try {
                mediaPlayer.setSurface(surfaceHolder.surface)
                mediaPlayer.setDataSource(file.path)
                mediaPlayer.isLooping = true
                mediaPlayer.setVolume(0f, 0f)
                mediaPlayer.prepare()
                mediaPlayer.start()
                player = mediaPlayer
            } catch (e: Exception) {
                mediaPlayer.release()
            }
        }

        private fun releasePlayer() {
            player?.release()
            player = null
        }
    }
}
