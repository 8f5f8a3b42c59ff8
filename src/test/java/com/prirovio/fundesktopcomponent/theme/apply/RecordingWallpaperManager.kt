package com.prirovio.fundesktopcomponent.theme.apply

import android.app.WallpaperManager
import android.graphics.Rect
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.InputStream

/**
 * Records WallpaperManager.setStream calls. Robolectric 4.18.1's own ShadowWallpaperManager refers to an
 * API 36 class (WallpaperDescription) and cannot load at sdk=35, so tests that set a wallpaper use this one.
 */
@Implements(WallpaperManager::class)
class RecordingWallpaperManager {
    @Implementation
    fun setStream(bitmapData: InputStream, visibleCropHint: Rect?, allowBackup: Boolean, which: Int): Int {
        calls += which to bitmapData.readBytes()
        return calls.size
    }

    companion object {
        /** (which flags, image bytes) per call */
        val calls = mutableListOf<Pair<Int, ByteArray>>()
    }
}
