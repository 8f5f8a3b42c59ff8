// Stand-in for the ad SDK (an ad service that is not rebuilt here): only the members the app calls.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

/**
 * One template ad: a plain row labelled "广告" with a "关闭" control. render() reports success with the view;
 * the first attach to a window reports the impression (onAdShow); "关闭" calls the dislike callback.
 */
final class StandInAd implements TTDrawFeedAd, TTNativeExpressAd {
    private LinearLayout view;
    private MediationExpressRenderListener renderListener;
    private ExpressAdInteractionListener expressListener;
    private TTAdDislike.DislikeInteractionCallback dislike;
    private boolean shown;

    StandInAd(Context context) {
        view = new LinearLayout(context);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(Color.LTGRAY);
        TextView label = new TextView(context);
        label.setText("广告");
        view.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView close = new TextView(context);
        close.setText("关闭");
        close.setPadding(24, 24, 24, 24);
        close.setOnClickListener(v -> {
            if (dislike != null) dislike.onSelected(0, "关闭", false);
        });
        view.addView(close);
        view.setOnClickListener(v -> {
            if (renderListener != null) renderListener.onAdClick();
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (shown) return;
                shown = true;
                if (renderListener != null) renderListener.onAdShow();
                if (expressListener != null) expressListener.onAdShow(v, 0);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {}
        });
    }

    @Override
    public View getAdView() {
        return view;
    }

    @Override
    public View getExpressAdView() {
        return view;
    }

    @Override
    public MediationNativeManager getMediationManager() {
        // isExpress is fixed at true here, whereas the SDK answers for each ad.
        return () -> true;
    }

    @Override
    public void setExpressRenderListener(MediationExpressRenderListener listener) {
        renderListener = listener;
    }

    @Override
    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        expressListener = listener;
    }

    @Override
    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        dislike = callback;
    }

    @Override
    public void render() {
        if (view == null) {
            if (renderListener != null) renderListener.onRenderFail(null, "destroyed", 40001);
            if (expressListener != null) expressListener.onRenderFail(null, "destroyed", 40001);
            return;
        }
        if (renderListener != null) renderListener.onRenderSuccess(view, -1f, -2f, true);
        if (expressListener != null) expressListener.onRenderSuccess(view, -1f, -2f);
    }

    @Override
    public void destroy() {
        view = null;
        renderListener = null;
        expressListener = null;
        dislike = null;
    }
}
