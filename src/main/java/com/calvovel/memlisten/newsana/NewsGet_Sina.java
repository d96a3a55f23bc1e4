/*
 * Scrapes Sina news lists and article bodies, and pages further through a JSON feed, doing each
 * network request on its own thread and replying through the inherited mHandler. getData parses
 * the page at the inherited uri with Jsoup. getNextData requests the page numbered curPage from
 * jsNxtUri and then advances curPage. getContentData turns one article page into display HTML plus
 * paragraph texts inside NewsData. Every reply is a Message whose what is 1 with the list or
 * NewsData in obj, or 2 on failure, and getNextData uses the shared bAsking flag so a call made
 * while a page request is running returns at once.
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

public class NewsGet_Sina extends NewsGet{
    NewsGet_Sina(Handler handler){
        super(Constants.NEWSTYPE_SINA, handler);
    }

    @Override
    public void getData(final String path, final int lastpos){
        // The thread below fetches the inherited uri rather than path, and it starts only after
        // this super call has returned.
        super.getData(path, lastpos);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    Document doc = Jsoup.connect(uri).timeout(TIMEOUT).get();
                    Elements eles = doc.select("a.f_card").select("a.m_f_a");
                    List<NewsInfo> tmpNewsList = new ArrayList<>();
                    // Each matched anchor is one card: the title comes from its h2, the link from
                    // its href, the image from data-src and the source from its cite element.
                    for(Element ele : eles){
                        String sTitle = ele.select("h2").text();
                        Elements el = ele.select("img.img_width");
                        String sIm = "https:" + el.attr("data-src");
                        String sPath = ele.attr("href");
                        // Cards without a title or a link are dropped, while an empty image or
                        // source is kept.
                        if(!sTitle.equals("") && !sPath.equals("")){
                            String sSource = ele.select("cite.m_f_con_add").text();
                            NewsInfo tNews = new NewsInfo(sTitle,sPath,sIm,sSource);
                            tmpNewsList.add(tNews);
                        }
                    }
                    message.obj = tmpNewsList;
                    message.what = 1;
                } catch (IOException e) {
                    message.what = 2;
                    e.printStackTrace();
                }
                mHandler.sendMessage(message);
            }
        }).start();
    }

    @Override
    public void getNextData(final String path, final int lastpos){
        super.getNextData(path, lastpos);
        // Returns silently once curPage reaches Constants.MAX_NEWSPAGE or while another page
        // request is running, so no failure message is sent in either case.
        if(curPage >= Constants.MAX_NEWSPAGE || bAsking){
            // not ask more page!
            return;
        }
        // Set before the thread starts, so a second call arriving meanwhile sees it and returns,
        // and the thread resets it after replying.
        bAsking = true;
        new Thread() {
            @Override
            public void run() {
                try
                {
                    Message message = new Message();
                    // The current curPage is requested and then incremented, so successive calls
                    // walk pages curPage, curPage+1 and so on, and the increment stands even if
                    // this request fails.
                    String pathTrue = jsNxtUri + "&page=" + String.valueOf(curPage);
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

                        // The reply must hold result.data.list, and a missing level throws
                        // JSONException, which reports the whole page as failure 2.
                        JSONObject jObj = new JSONObject(result);
                        JSONObject resultJO = jObj.getJSONObject("result");
                        JSONObject dataJO = resultJO.getJSONObject("data");
                        JSONArray jArr = dataJO.getJSONArray("list");
                        int len = jArr.length();
                        for (int i=0;i<len;i++) {
                            JSONObject item = jArr.optJSONObject(i);
                            String sTitle = item.optString("title");
                            String sPath = item.optString("URL");
                            // Entries linking to the photo.sina or k.sina hosts are skipped
                            // entirely.
                            if(sPath.startsWith("https://photo.sina") || sPath.startsWith("https://k.sina")) continue;
                            JSONObject allPics = item.optJSONObject("allPics");
                            JSONArray pics = allPics == null ? null : allPics.optJSONArray("pics");
                            String sSource = item.optString("source");
                            // The item is added with an empty image first, and imUrl is filled
                            // afterwards on the same object when allPics.pics has an entry, so
                            // items without pictures keep "".
                            NewsInfo news = new NewsInfo(sTitle, sPath, "", sSource);
                            tmpNewsList.add(news);
                            if (pics == null || pics.length() < 1) continue;
                            JSONObject picsObj = pics.optJSONObject(0);
                            String sIm = picsObj.optString("imgurl");
                            news.imUrl = sIm;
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
                // Reached after the success path and after both caught exceptions, which lets the
                // next getNextData call through.
                bAsking = false;
            }
        }.start();
    }

    @Override
    public void getContentData(final String path){
        super.getContentData(path);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    // Preset to 2 so the early return below and any IOException both report
                    // failure.
                    message.what = 2;
                    Document doc = Jsoup.connect(uri).timeout(TIMEOUT).get();
                    Elements eles = doc.select("section.art_pic_card").select("section.art_content");
                    if(eles == null || eles.size() <= 0) {
                        mHandler.sendMessage(message);
                        return;
                    }
                    Element ele = eles.first();
                    // Image caption headings and j_fullppt images are removed before anything is
                    // read, so they appear neither in the HTML nor in the paragraph list.
                    ele.select("h2.art_img_tit").remove();
                    ele.select("img.j_fullppt").remove();

                    String sTxt = ele.html().replace(" src=\"", " nosrc=\"");
                    // The "//" form must be replaced before the plain data-src form, or it would
                    // become src="//..." without http:.
                    sTxt = sTxt.replace("data-src=\"//", "src=\"http://").replace("data-src=\"", "src=\"");
                    // Every img gets an inline style that caps its width at the container and
                    // keeps its aspect ratio.
                    sTxt = sTxt.replace("<img", "<img style=\"max-width:100%;height:auto\"");
                    NewsData tmpData = new NewsData(sTxt,"utf-8");
                    Elements elements = ele.select("p.art_p");
                    // bfirst stays true only until the first paragraph is kept, so a 原标题： line is
                    // dropped only before any kept text, whereas lines containing 记者： are dropped
                    // anywhere.
                    boolean bfirst = true;
                    List<String> tmpList = new ArrayList<>();
                    for(Element ele2 : elements) {
                        String sStr = ele2.text();
                        if(sStr == null || sStr.equals(""))
                            continue;
                        if(bfirst && sStr.contains("原标题："))
                            continue;
                        if(sStr.contains("记者："))
                            continue;
                        bfirst = false;
                        tmpList.add(sStr);
                    }
                    // sParagraphs receives the kept paragraph texts in page order.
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
