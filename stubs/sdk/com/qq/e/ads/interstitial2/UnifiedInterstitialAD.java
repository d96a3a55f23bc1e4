// Stand-in for the ad SDK (an ad service), which no registry serves: loads no ad and calls nothing back.
package com.qq.e.ads.interstitial2;

import android.app.Activity;

public class UnifiedInterstitialAD {
    public UnifiedInterstitialAD(Activity activity, String appId, String posId, UnifiedInterstitialADListener listener) {
    }

    public void loadAD() {
    }

    /**
     * Shows nothing, where the SDK shows a loaded ad in a popup window.
     */
    public void showAsPopupWindow() {
    }

    public void close() {
    }

    public void destroy() {
    }
}
