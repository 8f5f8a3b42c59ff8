// Stand-in for the ad SDK (an ad service that is not rebuilt here): only the members the app calls.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManager {
    TTAdManager() {}

    public TTAdNative createAdNative(Context context) {
        return new StandInAdNative(context);
    }
}
