/*
 * Fetches one source's news list, its further pages and single articles, each on a background
 * thread. Each thread reports to mHandler with what 1 and the result in obj, or what 2 on failure.
 * getData and getContentData read a JSON object assigned inside an inline page script. getData
 * also saves the paging state (type, key, last entry id and end flag), and getNextData puts that
 * state into its JSONP request. sType, sKey and sNxtID start empty, so getNextData depends on a
 * prior getData. bAsking keeps at most one page request running.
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

public class NewsGet_Ifeng extends NewsGet{
    /**
     * Id of the last entry read from the latest page, skipped entries included; it is placed in
     * the next page URL.
     */
    private String sNxtID = "";
    /**
     * Number of entries requested per page.
     */
    final private int ASKNUMS = 20;
    private String sType = "";
    private String sKey = "";
    /**
     * Copied from each reply's isEnd flag; once true, getNextData returns without asking.
     */
    private boolean isEnd = false;

    NewsGet_Ifeng(Handler handler) {
        super(Constants.NEWSTYPE_IFENG, handler);
    }

    public void getData(final String path, final int lastpos) {
        super.getData(path, lastpos);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    // Preset failure; it becomes 1 only after the list is built, and the single
                    // send at the end reports either outcome.
                    message.what = 2;
                    Document doc = Jsoup.connect(uri)
                            .timeout(TIMEOUT)
                            .get();
                    Elements elements = doc.select("script");
                    String sCode;
                    String[] item;
                    for (Element element : elements) {
                        sCode = element.data().trim();
                        // Only the first script starting with var allData = is examined; the break
                        // below runs even when parsing yields nothing, leaving what 2.
                        if (sCode.startsWith("var allData = ")) {
                            // Keeps the text before var adData = ; without that marker, split
                            // returns the whole script as the only element.
                            item = sCode.split("var adData = ");
                            if (item.length > 0) {
                                String json = item[0];
                                int len = json.length();
                                if (len >= 14){
                                    // 14 is the length of the var allData = prefix, and the final
                                    // character is dropped as well before parsing.
                                    json = json.substring(14, len - 1);
                                    JSONObject jsonObject = new JSONObject(json);
                                    // isEnd and newsStream.type and key are saved for getNextData.
                                    // A missing newsStream object or newsstream array throws and
                                    // ends in failure.
                                    isEnd = jsonObject.optBoolean("isEnd");
                                    JSONObject jsonTmp = jsonObject.getJSONObject("newsStream");
                                    sType = jsonTmp.optString("type");
                                    sKey = jsonTmp.optString("key");
                                    JSONArray jsonlist = jsonObject.getJSONArray("newsstream");

                                    int sz = jsonlist.length();
                                    String im = "";
                                    String title, url, source;
                                    List<NewsInfo> tmpNewsList = new ArrayList<>();
                                    // getString throws for an entry lacking id, title, url or
                                    // source, which fails the whole list. sNxtID is overwritten on
                                    // each entry, so it ends as the last entry's id even when that
                                    // entry is skipped.
                                    for (int i = 0; i < sz; i++) {
                                        jsonTmp = jsonlist.getJSONObject(i);
                                        sNxtID = jsonTmp.getString("id");
                                        title = jsonTmp.getString("title");
                                        url = jsonTmp.getString("url");
                                        source = jsonTmp.getString("source");
                                        if (title.equals("") || url.equals("")) {
                                            continue;
                                        }
                                        // The image URL is the url of the first thumbnails.image
                                        // element, or empty when there is none.
                                        JSONObject imo = jsonTmp.optJSONObject("thumbnails");
                                        im = "";
                                        if (imo != null) {
                                            JSONArray imlist = imo.optJSONArray("image");
                                            if ((imlist!=null)&&(imlist.length() > 0)) {
                                                imo = imlist.getJSONObject(0);
                                                im = imo.getString("url");
                                            }
                                        }
                                        NewsInfo news = new NewsInfo(title, url, im, source);
                                        tmpNewsList.add(news);
                                    }
                                    // An empty newsstream array still gives success with an empty
                                    // list.
                                    message.obj = tmpNewsList;
                                    message.what = 1;
                                }
                            }
                            break;
                        }
                    }
                } catch (IOException | JSONException e) {
                    message.what = 2;
                }
                mHandler.sendMessage(message);
            }
        }).start();
    }

    @Override
    public void getNextData(final String path, final int lastpos) {
        super.getNextData(path, lastpos);
        // Nothing is requested once the source has reported its end, or while another page request
        // is still running.
        if (isEnd||bAsking) {
            return;
        }
        // Set before the thread starts so that a call arriving meanwhile returns early; it is
        // cleared at the end of run.
        bAsking = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    Message message = new Message();

                    // The URL carries sType, sNxtID, ASKNUMS and sKey from earlier replies; e.g.
                    // type t, id 9 and key k give
                    // .../t/9/1560162870000/20/k/getColumnInfoCallback?.
                    String sUrl = "https://shankapi.ifeng.com/shanklist/_/getColumnInfo/_/" +
                            String.format("%s/%s/1560162870000/%d/%s/getColumnInfoCallback?",
                                    sType, sNxtID, ASKNUMS, sKey);
                    // Raised before the reply is known, so failed requests count toward the page
                    // limit in the base getNextData too.
                    curPage++;
                    URL url = new URL(sUrl);
                    HttpURLConnection connection;
                    InputStream inputStream = null;
                    int code;

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(TIMEOUT);

                    code = connection.getResponseCode();
                    if (code == 200) {
                        inputStream = connection.getInputStream();
                        InputStreamReader inputReader = new InputStreamReader(inputStream);
                        BufferedReader buffReader = new BufferedReader(inputReader);
                        String line = "";
                        String JsonStr = "";
                        while ((line = buffReader.readLine()) != null) {
                            JsonStr += line;
                        }
                        // The reply must start with the callback name and an opening parenthesis;
                        // otherwise failure is sent without parsing.
                        String sS = "getColumnInfoCallback(";
                        if (!JsonStr.startsWith(sS)) {
                            message.what = 2;
                            mHandler.sendMessage(message);
                            inputStream.close();
                            return;
                        }
                        inputStream.close();
                        // Removes the callback prefix and the final character, leaving the JSON
                        // passed to JSONObject.
                        JsonStr = JsonStr.substring(sS.length(), JsonStr.length() - 1);
                        List<NewsInfo> tmpNewsList = new ArrayList<>();
                        String title, surl, source, im;
                        JSONObject jsonObject = new JSONObject(JsonStr);
                        jsonObject = jsonObject.getJSONObject("data");
                        // isEnd and, through the loop, sNxtID are updated on each page, so the
                        // next call continues after this one.
                        isEnd = jsonObject.optBoolean("isEnd");
                        JSONArray list = jsonObject.getJSONArray("newsstream");
                        int len = list.length();
                        // Same entry rules as getData: a missing id, title, url or source fails
                        // the page, and an empty title or url skips the entry.
                        for (int i = 0; i < len; i++) {
                            JSONObject jsonTmp = list.optJSONObject(i);
                            sNxtID = jsonTmp.getString("id");
                            title = jsonTmp.getString("title");
                            surl = jsonTmp.getString("url");
                            source = jsonTmp.getString("source");
                            if (title.equals("") || surl.equals("")) {
                                continue;
                            }
                            JSONObject imo = jsonTmp.optJSONObject("thumbnails");
                            im = "";
                            if (imo != null) {
                                JSONArray imlist = imo.optJSONArray("image");
                                if ((imlist!=null)&&(imlist.length() > 0)) {
                                    imo = imlist.getJSONObject(0);
                                    im = imo.getString("url");
                                }
                            }
                            NewsInfo news = new NewsInfo(title, surl, im, source);
                            tmpNewsList.add(news);
                        }
                        message.obj = tmpNewsList;
                        message.what = 1;//新闻数据获取成功
                        mHandler.sendMessage(message);
                    } else {
                        // Non-200 status sends what 2 with no obj.
                        mHandler.sendEmptyMessage(2);//获取新闻列表失败
                    }
                } catch (IOException e) {
                    mHandler.sendEmptyMessage(2);//获取新闻列表失败
                } catch (JSONException e) {
                    mHandler.sendEmptyMessage(2);//获取新闻列表失败
                }
                // Reached after success and after both caught exception types, so later calls may
                // ask again.
                bAsking = false;
            }
        }.start();
    }

    @Override
    public void getContentData(final String path) {
        super.getContentData(path);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    // Preset failure; it becomes 1 only alongside obj, and the single send below
                    // reports either outcome.
                    message.what = 2;
                    Document doc = Jsoup.connect(uri)
                            .timeout(TIMEOUT)
                            .get();
                    Elements elements = doc.select("script");
                    if (elements == null) {
                        mHandler.sendMessage(message);
                        return;
                    }
                    String sCode;
                    for (Element element : elements) {
                        sCode = element.data().trim();
                        if (sCode.startsWith("var allData = ")) {
                            String[] item = sCode.split("var adData = ");
                            if (item.length > 0) {
                                String json = item[0];
                                int len = json.length();
                                if (len >= 14){
                                    json = json.substring(14, len - 1);
                                    JSONObject jsonObject = new JSONObject(json);
                                    // The article is found at
                                    // docData.contentData.contentList[0].data; getJSONObject
                                    // throws when docData or contentData is missing, ending in
                                    // failure.
                                    jsonObject = jsonObject.getJSONObject("docData");
                                    if (jsonObject != null) {
                                        jsonObject = jsonObject.getJSONObject("contentData");
                                        JSONArray jsonlist = jsonObject.optJSONArray("contentList");
                                        // An empty or missing contentList leaves what 2.
                                        len = jsonlist == null ? 0 : jsonlist.length();
                                        if (len > 0) {
                                            jsonObject = jsonlist.optJSONObject(0);
                                            json = jsonObject.optString("data");
                                            // data that contains a <p> tag is treated as article
                                            // HTML; anything else is tried as a gallery entry.
                                            if (json.contains("<p>")) {
                                                json = json.replace("<img", "<img style=\"max-width:100%;height:auto\"");
                                                NewsData newsData = new NewsData(json, "utf-8");
                                                Document doct = Jsoup.parse(json);
                                                Elements eles = doct.select("p");
                                                List<String> list = new ArrayList<>();
                                                boolean bfirst = true;
                                                String st;
                                                // Non-empty paragraph texts are kept in order. Until
                                                // the first paragraph is kept, any one containing a
                                                // fixed marker is skipped, so the marker is dropped
                                                // only at the start.
                                                for (Element element_t : eles) {
                                                    st = element_t.text();
                                                    if (st != null && !st.equals("")) {
                                                        if (bfirst && st.contains("原标题：")) {
                                                            continue;
                                                        }
                                                        bfirst = false;
                                                        list.add(st);
                                                    }
                                                }
                                                newsData.sParagraphs = list.toArray(new String[list.size()]);
                                                message.obj = newsData;
                                                message.what = 1;
                                            } else {//有可能是图集，要变化下
                                                // optJSONObject gives null when data is a string
                                                // rather than an object, and the break then leaves
                                                // what 2.
                                                jsonObject = jsonObject.optJSONObject("data");
                                                if (jsonObject == null) {
                                                    break;
                                                }
                                                String title = jsonObject.optString("title");
                                                String im = jsonObject.optString("bigPosterUrl");
                                                // Fails only when both title and bigPosterUrl are
                                                // empty; otherwise one img tag is built, followed by
                                                // the title as a paragraph.
                                                if ((title == null || title.equals("")) && (im == null || im.equals(""))) {
                                                    break;
                                                } else {
                                                    if (title == null) {
                                                        title = "";
                                                    }
                                                    if (im == null) {
                                                        im = "";
                                                    }
                                                    json = "<img src=\"" + im + " \" style=\"max-width:100%;height:auto\" /> \n<p>" + title + "</p>";
                                                    NewsData newsData = new NewsData(json, "utf-8");
                                                    // For a gallery, sParagraphs holds just its title.
                                                    newsData.sParagraphs = new String[1];
                                                    newsData.sParagraphs[0] = title;
                                                    message.obj = newsData;
                                                    message.what = 1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Stops after the first var allData script, whatever its outcome.
                            break;
                        }
                    }
                } catch (IOException | JSONException e) {
                    // Network and JSON errors leave what 2, and the single send below reports
                    // either outcome.
                    message.what = 2;
                }
                mHandler.sendMessage(message);
            }
        }).start();
    }
}
