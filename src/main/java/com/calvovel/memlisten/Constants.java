/*
 * Central store of app-wide values: storage and service keys, file paths, timer lengths in
 * milliseconds, retry and refresh counts, ad position ids, news source codes and payment settings.
 * The static non-final fields act as shared mutable state: TTS voice parameters, device ids,
 * screen size, the page factory and the storage client start empty or zero and stay so until
 * assigned. DetailNewsActivity reads the ad flags, ad ids, timers, retry count and news type codes
 * from here.
 */
package com.calvovel.memlisten;

import com.baidu.tts.client.TtsMode;
import com.calvovel.memlisten.model.BookPageFactory;
import com.sina.cloudstorage.services.scs.SCS;

public class Constants {
	
	public static final String LocalNewVersionFile = "/sys_memlisten";

	/**
	 * The four voice parameters are plain mutable ints and stay 0 until assigned.
	 */
	public static int tts_nVoice;
    public static int tts_nVSpeed;
    public static int tts_nVTune;
    public static int tts_nVVolume;
    
    public static String fileDir = "";
    /**
     * Null until a client is assigned, so any reader has to check before using it.
     */
    public static SCS con = null;
    
    public final static String BucketName = "educationdata";
    public final static String SAccessKey = "YOUR_SCS_ACCESS_KEY";
    public final static String SSecretKey = "YOUR_SCS_SECRET_KEY";
    public static String MYDEVICEID;
    public static String MYUNIQUEID;
    public final static String SCSSYSFilePath = "update/sys_memlisten";
    public static final String MyDataPath = "/MyData/";
    public final static String sysfile = "/memlisten";
    
    /**
     * The product 1000*60*60*48 = 172,800,000 is computed in int, which still fits below
     * Integer.MAX_VALUE, and is then widened to long.
     */
    public static final long CHECKSERVERTIMER = 1000*60*60*48; //两天
    /**
     * 1000*60 = 60,000 ms.
     */
    public final static int CHECKP_TIMER = 1000*60; //60秒

    //其他设置
    public static String PREFERENCE_NAME = "memlisten_set";
    /**
     * When true, DetailNewsActivity.initAD returns at once, so no banner or interstitial is
     * created.
     */
    public static boolean bNoAD = false;
    
	// ============== TTS 设置 ====================
    public static String appId = "YOUR_TTS_APP_ID";
    
    public static String appKey = "YOUR_TTS_APP_KEY";

    public static String secretKey = "YOUR_TTS_SECRET_KEY";
    
    public static TtsMode ttsMode = TtsMode.MIX;

    // 离线发音选择，
    public static String offlineVoice = "M";
    
    /**
     * Plain mutable int with a starting value of 30.
     */
    public static int MAX_NEWSPAGE = 30;
    
    public static String FONT = "font/normal.ttf";

    /**
     * Null until a factory is assigned.
     */
    public static BookPageFactory pagefactory = null;

    /**
     * Screen height and width stay 0 until measured and stored.
     */
    public static int screenHeight = 0;
    public static int screenWidth = 0;
    
    public static final int START_TIMER = 3000;
    /**
     * 1000*60*3 = 180,000 ms, used as both the first delay and the repeat period of the
     * interstitial task in DetailNewsActivity.
     */
    public static final int NEWS_TIMER_INSERT = 1000 * 60 * 3;
    
    /**
     * Delay in ms before the banner asks again after onNoAD.
     */
    public static final int ADASKAGAIN_TIMER = 400;
    
    /**
     * With nRepeat++ < 5, failures 1 to 5 each trigger a reload and the sixth shows the final
     * error text.
     */
    public final static int REPEAT_TIMES = 5;

    public final static String SplashPosID = "5563364436303842593";
    
    //开放广告
    public static final String DNEWS_NativeID = "5510320697302671";
    public static final String DNEWS_InsertPosID = "5540652898151811";
    public static final String DNEWS_BOTTOM_BannerPosID = "6680052898050840";

    //开放广告
    public static final String NEWS_InsertPosID = "5540652898151811";
    public static final String NEWS_BOTTOM_BannerPosID = "5580052898050840";
    /**
     * In seconds: DetailNewsActivity multiplies it by 1000, giving a 30,000 ms banner refresh.
     */
    public static final int BANNER_REFRESH = 30;
    
    //开放广告
    public static final String APPID = "YOUR_AD_APP_ID";
    
    public final static int MyMarket = 3; //我的市场
    
    public final static int MarketNum = 8;//市场数量
    
    public final static int MyVersion = 10;

    /**
     * Passed through the "newstype" intent extra to NewsGet.newInstance, with NEWSTYPE_SINA as the
     * default.
     */
    public final static int NEWSTYPE_SINA = 0;
    public final static int NEWSTYPE_HQIU = 1;
    public final static int NEWSTYPE_SOHU = 2;
    public final static int NEWSTYPE_IFENG = 3;
    public final static int NEWSTYPE_XHW = 4;

    public final static int AD_COUNT = 8;

    public static final int ZFB_SDK_PAY_FLAG = 1;

    public static final String SPLIT = "&&&&&&";

    public static final float AD_PRICE = 9.9F;

    public static final String BUY_NAME = "老人听书听新闻纯净版";

    //支付宝
    public static final String ZFB_APPID = "YOUR_ALIPAY_APP_ID";
    public static final String ZFB_RSA2_PRIVATE = "YOUR_ALIPAY_RSA2_PRIVATE_KEY";
    public static final String ZFB_OVERTIME = "30m";
    
}
