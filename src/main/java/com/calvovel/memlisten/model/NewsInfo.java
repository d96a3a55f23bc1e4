/*
 * Holds one news list entry: the constructor sets title, link, image URL and source, while
 * position (default -1), the image button, the ad flag and the ad data start unset.
 */
package com.calvovel.memlisten.model;

import android.widget.ImageButton;

import com.qq.e.ads.nativ.NativeADDataRef;

public class NewsInfo {
    public String sTitle = "";
    public String sUrl = "";
    public String imUrl = "";
    public int position = -1;
    public String sSrc = "";
    public ImageButton imageButton = null;
    public boolean bAD = false;
    public NativeADDataRef addata = null;
    public NewsInfo(String title, String url, String im, String source) {
        sTitle = title;
        sUrl = url;
        imUrl = im;
        sSrc = source;
    }
}
