/*
 * Fetches one source's news list and single articles, each on its own background thread. Results
 * reach mHandler as a Message with what 1 and the parsed object in obj, or what 2 on failure.
 * getData reads a JSONP reply whose callback name comes from the current time. getContentData
 * parses the article page with jsoup: it tries two container layouts, then an image-gallery script
 * embedded in the page. It reads uri, which the base call sets just before its thread starts.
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

public class NewsGet_Hqiu extends NewsGet {
    NewsGet_Hqiu(Handler handler) {
        super(Constants.NEWSTYPE_HQIU, handler);
    }
    public void getData(final String path, final int lastpos) {
        super.getData(path, lastpos);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    // what starts at 2, so the early return below reports failure with no obj.
                    message.what = 2;
                    long t = System.currentTimeMillis();
                    // The expected prefix uses the same t - 8 value as the callback name put into
                    // the URL; e.g. t = 1000 puts 992 in both.
                    String sStart = String.format("Zepto%d(", t - 8);
                    String sUrl = "http://w.huanqiu.com/apps/huanqiu/mindex.php?_=";
                    sUrl += String.format("%d&callback=Zepto%d", t, t - 8);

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
                        // Lines are joined without their line breaks before the wrapper is
                        // checked.
                        while ((line = buffReader.readLine()) != null) {
                            JsonStr += line;
                        }
                        // A reply not wrapped in the expected callback is reported as failure
                        // through the preset message.
                        if (!JsonStr.startsWith(sStart)) {
                            mHandler.sendMessage(message);
                            inputStream.close();
                            return;
                        }
                        inputStream.close();
                        // Cuts 19 leading characters and the last character; what remains must
                        // parse as a JSON object with a position array, or the catch reports
                        // failure.
                        JsonStr = JsonStr.substring(19, JsonStr.length() - 1);
                        List<NewsInfo> tmpNewsList = new ArrayList<>();
                        String title, surl, im, source;
                        JSONObject jsonObject = new JSONObject(JsonStr);
                        JSONArray list = jsonObject.getJSONArray("position");
                        int len = list.length();
                        // Entries lacking a title or url are skipped, but an empty source is kept.
                        for (int i = 0; i < len; i++) {
                            JSONObject jsonTmp = list.optJSONObject(i);
                            title = jsonTmp.optString("title");//新闻标题
                            surl = jsonTmp.optString("url");//新闻URL
                            source = jsonTmp.optString("source");//新闻来源
                            if ((title == null || surl == null) || (title.equals("") || surl.equals(""))) {
                                continue;
                            }
                            im = "";
                            // The first element of pic, when present, becomes the image URL;
                            // otherwise the entry has an empty image URL.
                            JSONArray imlist = jsonTmp.optJSONArray("pic");
                            if ((imlist!=null)&&(imlist.length() > 0)) {
                                im = imlist.getString(0);
                            }
                            NewsInfo news = new NewsInfo(title, surl, im, source);
                            tmpNewsList.add(news);
                        }
                        // The list may be empty and still counts as success.
                        message.obj = tmpNewsList;
                        message.what = 1;//新闻数据获取成功
                        mHandler.sendMessage(message);
                    } else {
                        mHandler.sendEmptyMessage(2);//获取新闻列表失败
                    }
                } catch (IOException | JSONException e) {
                    // A missing position array throws JSONException, and network errors throw
                    // IOException; both send a plain what 2 message with no obj.
                    mHandler.sendEmptyMessage(2);//获取新闻列表失败
                }
            }
        }).start();
    }

    @Override
    public void getNextData(final String path, final int lastpos) {
        super.getNextData(path, lastpos);
        if (bAsking) {
            return;
        }
    }

    @Override
    public void getContentData(final String path) {
        super.getContentData(path);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    // what is preset to 2 and becomes 1 only in a branch that has just set obj.
                    // The single send at the end of run reports whichever holds.
                    message.what = 2;
                    // uri was set from path by super.getContentData before this thread started.
                    Document doc = Jsoup.connect(uri)
                            .timeout(TIMEOUT)
                            .get();
                    String newsContent = "";

                    // First layout: the body sits in div.text. Its div.reTopics blocks are removed
                    // before the HTML and the paragraphs are read, so neither includes them.
                    Element ebody = doc.selectFirst("div.text");
                    if (ebody != null) {
                        ebody.select("div.reTopics").remove();
                        String html = ebody.html();
                        // Puts an inline style on every img tag so images scale to the view width;
                        // e.g. <img src=a> becomes <img style="max-width:100%;height:auto" src=a>.
                        html = html.replace("<img", "<img style=\"max-width:100%;height:auto\"");
                        NewsData newsData = new NewsData(html, "utf-8");

                        List<String> list = new ArrayList<>();
                        Elements les = ebody.select("p");
                        // Keeps non-empty paragraph texts in page order and skips any that contain
                        // either of two fixed phrases.
                        for (Element e : les) {
                            String s = e.text();
                            if ((s == null) || (s.equals(""))) {
                                continue;
                            }
                            if (s.contains("版权作品，未经") || s.contains("阅读更多内容")) {
                                continue;
                            }
                            list.add(s);
                        }
                        // sParagraphs gets the kept paragraph texts in page order and may be an empty
                        // array.
                        newsData.sParagraphs = list.toArray(new String[list.size()]);
                        message.obj = newsData;
                        message.what = 1;//新闻数据获取成功
                    } else {
                        // Second layout: div.content, handled like div.text except that no blocks
                        // are removed. When neither container exists, the page scripts are
                        // searched for image data.
                        ebody = doc.selectFirst("div.content");
                        if (ebody == null) {
                            Elements elements = doc.select("script");
                            if (elements == null) {
                                mHandler.sendMessage(message);
                                return;
                            }
                            // The prefix checked is 14 characters long, the same count
                            // substring(14) removes. The rest of that script must be a JSON
                            // object, or JSONException ends in failure.
                            for (Element element : elements) {
                                String sCode = element.data().trim();
                                if (sCode.startsWith("var imgData = ")) {
                                    String json = sCode.substring(14);
                                    JSONObject jsonObject = new JSONObject(json);
                                    JSONArray jsonlist = jsonObject.optJSONArray("img");

                                    int len = jsonlist == null ? 0 : jsonlist.length();
                                    String im = "";
                                    String html = "";
                                    List<String> list = new ArrayList<>();
                                    // Each image adds its caption line, then an img tag with the
                                    // caption centred below it. Empty captions still add lines but
                                    // are not kept as paragraphs. E.g. captions "a" and "" give
                                    // list ["a"] and content lines a, first tag, an empty line,
                                    // second tag.
                                    for (int i = 0; i < len; i++) {
                                        jsonObject = jsonlist.optJSONObject(i);
                                        String st = jsonObject.optString("title");
                                        if ((st != null) && (!st.equals(""))) {
                                            list.add(st);
                                        }
                                        newsContent += st + "\n";
                                        im = jsonObject.optString("img_url");
                                        html = "<img src=\"" + im + "\" style=\"max-width:100%;height:auto\" /><p style='text-align: center; text-indent: 0;'>" + st + "</p>";
                                        newsContent += html + "\n";
                                    }
                                    // An empty or missing img array leaves newsContent empty and
                                    // what at 2.
                                    if (!newsContent.equals("")) {
                                        NewsData newsData = new NewsData(newsContent, "utf-8");
                                        if (list.size() > 0) {
                                            newsData.sParagraphs = list.toArray(new String[list.size()]);
                                        } else {
                                            // sParagraphs is null, not an empty array, when no image
                                            // has a caption.
                                            newsData.sParagraphs = null;
                                        }
                                        message.obj = newsData;
                                        message.what = 1;
                                    }
                                    // Only the first matching script is used, whether or not it
                                    // produced content; if none matches, the message keeps what 2.
                                    break;
                                }
                            }

                        } else {
                            String html = ebody.html();
                            html = html.replace("<img", "<img style=\"max-width:100%;height:auto\"");
                            NewsData newsData = new NewsData(html, "utf-8");

                            List<String> list = new ArrayList<>();
                            Elements les = ebody.select("p");
                            for (Element e : les) {
                                String s = e.text();
                                if ((s == null) || (s.equals(""))) {
                                    continue;
                                }
                                if (s.contains("版权作品，未经") || s.contains("阅读更多内容")) {
                                    continue;
                                }
                                list.add(s);
                            }
                            newsData.sParagraphs = list.toArray(new String[list.size()]);
                            message.obj = newsData;
                            message.what = 1;//新闻数据获取成功
                        }
                    }
                } catch (IOException | JSONException e) {
                    // Network and JSON errors, including those from the gallery script, happen
                    // before obj is set, so failure carries no object.
                    message.what = 2;
                }
                mHandler.sendMessage(message);
            }
        }).start();
    }
}
