/*
 * Gathers Xinhua news lists and article bodies, running each request on a background thread that
 * replies through the inherited mHandler with what 1 and the result in obj, or 2 on failure.
 * getData resets curPage to 1 and scrapes the first list page at the inherited uri. getNextData
 * increments curPage and fetches that page from a JSONP list endpoint, using the shared bAsking
 * flag so a call made while a request is running returns at once. getContentData loads an article
 * page, strips embedded blocks, rewrites relative image paths against the article's directory and
 * returns NewsData with its paragraph texts.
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
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewsGet_Xinhua extends NewsGet {

    NewsGet_Xinhua(Handler handler) {
        super(Constants.NEWSTYPE_XHW, handler);
    }

    @Override
    public void getData(final String path, final int lastpos){
        // Reset before the super call and the scrape, so the next getNextData asks for page 2.
        curPage = 1;
        super.getData(path, lastpos);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    Document doc = Jsoup.connect(uri).timeout(TIMEOUT).get();
                    Elements eles = doc.select("li.thumb-item");
                    List<NewsInfo> tmpNewsList = new ArrayList<>();
                    for(Element ele : eles){
                        // Items lacking a thumb-info link, link text or href are skipped, while
                        // the image is optional.
                        Element ele2 = ele.selectFirst("div.thumb-info");
                        if(ele2 == null) continue;
                        Element ele3 = ele2.selectFirst("a");
                        if(ele3 == null) continue;
                        String sTitle = ele3.text();
                        String sPath = ele3.attr("href");
                        if(sTitle.equals("") || sPath.equals(""))
                            continue;
                        ele2 = ele.selectFirst("div.thumb-img");
                        String sIm = "";
                        if(ele2 != null) {
                            ele3 = ele2.selectFirst("img");
                            if(ele3 != null){
                                sIm = "http://m.xinhuanet.com/" + ele3.attr("src");
                            }
                        }
                        NewsInfo tNews = new NewsInfo(sTitle,sPath,sIm,"");
                        tmpNewsList.add(tNews);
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
        // With curPage starting at 1 and the increment below, pages 2 through
        // Constants.MAX_NEWSPAGE are requested; past that, or while a request runs, the call
        // returns with no message.
        if(curPage >= Constants.MAX_NEWSPAGE || bAsking){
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
                    // Incremented before the URL is built, so the page number sent is the new
                    // value.
                    curPage++;

                    // One timestamp fills both the _ parameter and the callback name, e.g. d =
                    // 1234 gives _=1234 and callback=Zepto1234, so the reply can be matched to
                    // this request.
                    long d = System.currentTimeMillis();
                    String sStart = String.format("Zepto%d", d);
                    String pathTrue = "http://qc.wa.news.cn/nodeart/list?nid=113352&pgnum=" +
                            String.valueOf(curPage) +
                            "&cnt=12&attr=63&tp=1&orderby=1&mulatt=1?&_=" + String.valueOf(d)
                            + "&callback=" + sStart;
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
                        // A reply that does not begin with this request's callback name is
                        // reported as failure 2 without being parsed.
                        if(!result.startsWith(sStart)){
                            message.what = 2;
                            mHandler.sendMessage(message);
                            is.close();
                            return;
                        }
                        is.close();
                        // strip the JSONP callback wrapper
                        result = result.substring(19,result.length()-1);
                        List<NewsInfo> tmpNewsList = new ArrayList<>();

                        // The unwrapped text must hold data.list, and otherwise JSONException
                        // reports the page as failure 2.
                        JSONObject jObj = new JSONObject(result);
                        JSONObject jsObj = jObj.getJSONObject("data");
                        JSONArray jArr = jsObj.getJSONArray("list");
                        int len = jArr.length();
                        for (int i=0;i<len;i++) {
                            JSONObject item = jArr.optJSONObject(i);
                            String sTitle = item.optString("Title");
                            String sPath = item.optString("LinkUrl");
                            // Entries with an empty Title or LinkUrl are skipped.
                            if(sTitle == null || sPath == null || sTitle.equals("") || sPath.equals(""))
                                continue;
                            // Only the first allPics entry becomes the image, and an item without
                            // pictures keeps "".
                            JSONArray ims = item.optJSONArray("allPics");
                            String sIm = "";
                            if(ims != null && ims.length() > 0)
                                sIm = ims.optString(0);
                            String sSource = item.optString("SourceName");
                            if(sSource == null)
                                sSource = "";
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
                // Cleared after the success path and after both caught exceptions.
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
                String[] sUrls = uri.split("/");
                String sHead = "";
                for(int i=0;i<sUrls.length-1;i++)
                    sHead += sUrls[i] + "/";

                try {
                    // Preset to 2 so the missing-container return and any IOException report
                    // failure.
                    message.what = 2;
                    Document doc = Jsoup.connect(uri).timeout(TIMEOUT).get();
                    Element ele = doc.selectFirst("div#p-detail");
                    if(ele == null) {
                        mHandler.sendMessage(message);
                        return;
                    }
                    // Iframes and the lb, p-tags and zan-wap blocks are removed before the HTML
                    // and the paragraphs are read, so neither output contains them.
                    Elements tmpEle = ele.select("iframe");
                    tmpEle.remove();
                    tmpEle = ele.select("div.lb");
                    tmpEle.remove();
                    tmpEle = ele.select("div.p-tags");
                    tmpEle.remove();
                    tmpEle = ele.select("div.zan-wap");
                    tmpEle.remove();

                    String sTxt = ele.html();
                    sHead = " src=\"" + sHead;
                    // Every relative src in the body gets that directory in front, which resolves
                    // image paths against the article's location.
                    sTxt = sTxt.replaceAll(" src=\"(?!https?:|//)", Matcher.quoteReplacement(sHead));
                    // Every img also gets an inline style that limits its width to the container
                    // and keeps its aspect ratio.
                    sTxt = sTxt.replace("<img", "<img style=\"max-width:100%;height:auto\"");
                    NewsData tmpData = new NewsData(sTxt,"utf-8");
                    // Paragraph texts become sParagraphs. Empty ones are skipped, so it may end up
                    // empty.
                    Elements eles = ele.select("p");
                    if(eles == null){
                        message.what = 2;
                        mHandler.sendMessage(message);
                        return;
                    }
                    List<String> tmpList = new ArrayList<>();
                    for(Element ele2 : eles) {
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
