// Stand-in for the ad SDK (an ad service), which no registry serves: loads no ad and calls nothing back.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.comm.util.AdError;

import java.util.List;

public class NativeAD {
    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> list);

        void onNoAD(AdError error);

        void onADStatusChanged(NativeADDataRef ad);

        void onADError(NativeADDataRef ad, AdError error);
    }

    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
    }

    /**
     * Ignores count and never calls onADLoaded, which the SDK calls with the ads it loaded.
     */
    public void loadAD(int count) {
    }
}
