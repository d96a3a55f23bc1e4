/*
 * Fetches Sohu news lists from a paged JSON API and article bodies from mobile pages, running each
 * request on a background thread that answers through the inherited mHandler with what 1 and the
 * result in obj, or 2 on failure. getData resets curPage to 1 and getNextData continues from where
 * it stands, and both go through getSohuData. getSohuData requests the page in curPage, advances
 * it, and holds the shared bAsking flag so a call made during a running request returns at once.
 * getContentData parses the page at the inherited uri into display HTML plus paragraph texts
 * wrapped in NewsData.
 */
package com.calvovel.memlisten.newsana;

import android.os.Handler;
import android.os.Message;

import com.calvovel.memlisten.Constants;
import com.calvovel.memlisten.model.NewsData;
import com.calvovel.memlisten.model.NewsInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewsGet_Sohu extends NewsGet {
    /**
     * Base address of the list API, with the page and size query appended directly after the
     * trailing "?".
     */
    private String SOHUPATH = "http://v2.sohu.com/integration-api/mix/region/90?";

    NewsGet_Sohu(Handler handler){
        super(Constants.NEWSTYPE_SOHU, handler);
    }

    @Override
    public void getData(final String path, final int lastpos){
        super.getData(path, lastpos);
        // Reset before getSohuData so a fresh list starts at page 1; if a request is still running
        // the reset still happens but no fetch is made.
        curPage = 1;
        getSohuData();
    }

    private void getSohuData(){
        // The check uses > rather than >=, so with curPage starting at 1 the pages 1 through
        // Constants.MAX_NEWSPAGE are fetched, and later calls return without any message.
        if(curPage > Constants.MAX_NEWSPAGE || bAsking){
            // not ask more page!
            return;
        }
        bAsking = true;
        new Thread() {
            @Override
            public void run() {
                try
                {
                    Message message = new Message();
                    // For curPage 3 this gives "...region/90?page=3&size=20", and curPage is
                    // advanced before the request is known to succeed.
                    String pathTrue = SOHUPATH + String.format("page=%d&size=20",curPage);
                    curPage++;

                    URL url = new URL(pathTrue);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(TIMEOUT);
                    int code = conn.getResponseCode();
                    if (code == 200)
                    {
                        InputStream is = conn.getInputStream();
                        InputStreamReader isr = new InputStreamReader(is);
                        BufferedReader br = new BufferedReader(isr);
                        String line = null;
                        String result = "";
                        while ((line = br.readLine()) != null)
                        {
                            result += line;
                        }
                        is.close();
                        List<NewsInfo> tmpNewsList = new ArrayList<>();

                        JSONObject jObj = new JSONObject(result);
                        JSONArray jArr = jObj.getJSONArray("data");
                        int len = jArr.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject item = jArr.optJSONObject(i);
                            String sTitle = item.optString("mobileTitle");
                            String sPath = "http://m.sohu.com" + item.optString("url");
                            if (sTitle.equals("") || sPath.equals(""))
                                continue;
                            JSONArray images = item.optJSONArray("images");
                            String sIm = "";
                            // Only the first image is used, and http: is put in front only when
                            // one exists, so an item without images keeps "".
                            if(images != null && images.length()>0)
                                sIm = images.getString(0);
                            if(!sIm.equals(""))
                                sIm = "http:" + sIm;
                            String sSource = item.optString("authorName");
                            NewsInfo news = new NewsInfo(sTitle, sPath, sIm, sSource);
                            tmpNewsList.add(news);
                        }
                        message.obj = tmpNewsList;
                        message.what = 1;
                        mHandler.sendMessage(message);
                    } else {
                        mHandler.sendEmptyMessage(2);
                    }
                }
                catch (IOException e)
                {
                    mHandler.sendEmptyMessage(2);
                }
                catch (JSONException e) {
                    mHandler.sendEmptyMessage(2);
                }
                // Cleared after the success path and after both caught exceptions, letting the
                // next getSohuData call run.
                bAsking = false;
            }
        }.start();
    }

    @Override
    public void getNextData(final String path, final int lastpos){
        super.getNextData(path, lastpos);
        getSohuData();
    }


    @Override
    public void getContentData(final String path){
        super.getContentData(path);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    // Preset to 2 so the early return and any IOException report failure.
                    message.what = 2;
                    Document doc = Jsoup.connect(uri).timeout(TIMEOUT).get();
                    // The display-content div is searched only inside section.article-content, and
                    // if either is missing the failure message is sent.
                    Element ele = doc.selectFirst("section.article-content");
                    if(ele != null) {
                        ele = ele.selectFirst("div.display-content");
                    }
                    if(ele == null){
                        mHandler.sendMessage(message);
                        return;
                    }

                    // Every img gets an inline style that limits its width to the container and
                    // keeps its proportions.
                    String sTxt = ele.html().replace("<img", "<img style=\"max-width:100%;height:auto\"");
                    // Every scheme-less " src=\"//" gets "http:" in front, which turns those image
                    // addresses into absolute ones.
                    sTxt = sTxt.replace(" src=\"//", " src=\"http://");
                    NewsData tmpData = new NewsData(sTxt,"utf-8");
                    // All p descendants of the content div supply the paragraph texts in page
                    // order, with empty ones skipped.
                    Elements elements = ele.select("p");
                    List<String> tmpList = new ArrayList<>();
                    for(Element ele2 : elements) {
                        String sStr = ele2.text();
                        if(sStr == null || sStr.equals(""))
                            continue;
                        tmpList.add(sStr);
                    }
                    tmpData.sParagraphs = tmpList.toArray(new String[tmpList.size()]);
                    message.obj = tmpData;
                    message.what = 1;
                } catch (IOException e) {
                    message.what = 2;
                    e.printStackTrace();
                }
                mHandler.sendMessage(message);
            }
        }).start();
    }
}
