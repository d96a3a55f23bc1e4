// Stand-in for the ad SDK (an ad service), which no registry serves: loads no ad and calls nothing back.
package com.qq.e.ads.nativ;

import android.view.View;

// One in-list ad; the stand-in never makes one.
public interface NativeADDataRef {
    String getDesc();

    String getImgUrl();

    void onExposured(View view);

    void onClicked(View view);
}
