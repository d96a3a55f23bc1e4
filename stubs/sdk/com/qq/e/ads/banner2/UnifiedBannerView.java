// Stand-in for the ad SDK (an ad service), which no registry serves: loads no ad and calls nothing back.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.widget.FrameLayout;

// An empty view where the banner would appear.
public class UnifiedBannerView extends FrameLayout {
    /**
     * The ids and the listener are ignored; the SDK's view uses them to request a banner and
     * report on it.
     */
    public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
        super(activity);
    }

    public void loadAD() {
    }

    public void destroy() {
    }
}
