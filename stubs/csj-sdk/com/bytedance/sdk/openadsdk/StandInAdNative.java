// Stand-in for the ad SDK (an ad service that is not rebuilt here): only the members the app calls.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

/** Answers a load on the main thread with the slot's ad count of plain ad views. */
final class StandInAdNative implements TTAdNative {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    StandInAdNative(Context context) {
        this.context = context;
    }

    private String refusal(AdSlot slot) {
        if (!TTAdSdk.isSdkReady()) return "sdk not ready";
        if (slot.codeId == null || slot.codeId.trim().isEmpty()) return "code id is empty";
        return null;
    }

    @Override
    public void loadDrawFeedAd(AdSlot slot, DrawFeedAdListener listener) {
        String error = refusal(slot);
        List<TTDrawFeedAd> ads = new ArrayList<>();
        for (int i = 0; i < slot.adCount; i++) ads.add(new StandInAd(context));
        main.post(() -> {
            if (error != null) listener.onError(40000, error);
            else listener.onDrawFeedAdLoad(ads);
        });
    }

    @Override
    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        String error = refusal(slot);
        List<TTNativeExpressAd> ads = new ArrayList<>();
        for (int i = 0; i < slot.adCount; i++) ads.add(new StandInAd(context));
        main.post(() -> {
            if (error != null) listener.onError(40000, error);
            else listener.onNativeExpressAdLoad(ads);
        });
    }
}
