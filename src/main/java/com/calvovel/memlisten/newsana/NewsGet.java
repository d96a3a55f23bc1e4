/*
 * Base for the news fetchers, holding the request state its subclasses share: target uri,
 * next-page path, page counter, in-flight flag and the handler that receives results. newInstance
 * maps a source type to its subclass, and any unknown type gets the same subclass as the first
 * case. The Hqiu and Ifeng overrides call these base methods first to record their arguments, then
 * fetch on a new thread.
 */
package com.calvovel.memlisten.newsana;

import android.os.Handler;

import com.calvovel.memlisten.Constants;

public class NewsGet {
    public int newsType = 0;
    protected int lastPos;
    protected String uri;
    protected String jsNxtUri;
    protected int curPage = 1;
    protected boolean bAsking = false;
    /**
     * Milliseconds, used by the subclasses as the connection and jsoup timeout.
     */
    protected final int TIMEOUT = 85000;
    protected Handler mHandler;

    NewsGet(int type, Handler handler) {
        newsType = type;
        mHandler = handler;
    }

    public void getData(String path, int lastpos) {
        uri = path;
        lastPos = lastpos;
    }
    public void getNextData(String path, int lastpos) {
        // The next-page path and position are stored only while curPage is below the page limit;
        // past it this call changes nothing.
        if (curPage < Constants.MAX_NEWSPAGE) {
            jsNxtUri = path;
            lastPos = lastpos;
        }
    }
    public void getContentData(String path) {
        uri = path;
    }

    /**
     * Every result is a subclass instance tied to the given handler, so the caller never gets
     * null.
     */
    public static NewsGet newInstance(int newsType, Handler handler) {
        NewsGet tmp;
        switch (newsType) {
            case Constants.NEWSTYPE_SINA:
                tmp = new NewsGet_Sina(handler);
                break;
            case Constants.NEWSTYPE_HQIU:
                tmp = new NewsGet_Hqiu(handler);
                break;
            case Constants.NEWSTYPE_SOHU:
                tmp = new NewsGet_Sohu(handler);
                break;
            case Constants.NEWSTYPE_IFENG:
                tmp = new NewsGet_Ifeng(handler);
                break;
            case Constants.NEWSTYPE_XHW:
                tmp = new NewsGet_Xinhua(handler);
                break;
                default:
                    tmp = new NewsGet_Sina(handler);
        }
        return tmp;
    }
}
